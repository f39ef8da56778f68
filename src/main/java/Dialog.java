import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A translucent panel: filled with `fill`, a 2 pixel frame and, under a title, a band titleW wide
 * in `edge` (both ARGB), the title centred in the band in white (labelFont, else textRenderer).
 * The band is the top 16 + 4.5% of the design height. panels[0] is the whole picture, drawn on
 * through its painter before the dialog is shown.
 */
public final class Dialog {
    ImageBuilder[] panels;
    int x;
    int y;
    int width;
    int height;
    private Image picture;

    /** A dialog centred on the design area. */
    public Dialog(int w, int h, byte[] title, int titleW, int fill, int edge) {
        this(DisplayConfig.designWidth - w >> 1, DisplayConfig.designHeight - h >> 1, w, h, title, titleW, fill,
                edge, 0, 0, 0, 0);
    }

    /** A dialog at x, y with a transparent hole (relative to the dialog) for what is drawn under it. */
    public Dialog(int x, int y, int w, int h, byte[] title, int titleW, int fill, int edge, int holeX, int holeY,
            int holeW, int holeH) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        ImageBuilder b = render(w, h, title, titleW, fill, edge);
        int right = Math.min(holeX + holeW, w);
        int bottom = Math.min(holeY + holeH, h);
        for (int j = Math.max(holeY, 0); j < bottom; j++) {
            for (int i = Math.max(holeX, 0); i < right; i++) {
                b.pixels[j * w + i] = 0;
            }
        }
        panels = new ImageBuilder[]{b};
    }

    /** Paints a panel straight onto g. */
    public static void draw(int x, int y, int w, int h, byte[] title, int titleW, int fill, int edge, Graphics g) {
        // drawImage of an RGB image blends and clips; MicroEmulator's drawRGB does neither.
        g.setClip(x, y, w, h);
        g.drawImage(render(w, h, title, titleW, fill, edge).toImage(), x, y, 20);
    }

    /** Draws the picture as it is now (later drawing on panels[0] is not shown). */
    public final void paint(Graphics g) {
        if (picture == null) {
            picture = panels[0].toImage();
        }
        g.setClip(x, y, width, height);
        g.drawImage(picture, x, y, 20);
    }

    private static ImageBuilder render(int w, int h, byte[] title, int titleW, int fill, int edge) {
        ImageBuilder b = ImageBuilder.create(w, h, fill);
        PixelPainter p = b.getPainter();
        p.color = edge;
        p.fillRect(0, 0, w, 2);
        p.fillRect(0, h - 2, w, 2);
        p.fillRect(0, 2, 2, h - 4);
        p.fillRect(w - 2, 2, 2, h - 4);
        if (title != null) {
            int band = 16 + DisplayConfig.designHeight * 45 / 1000;
            p.fillRect(w - titleW >> 1, 4, titleW, band - 8);
            // White: labelFont's variant 0 (image 3), textRenderer's variant 1 (cfonts colour 0).
            if (AudioBase.labelFont != null) {
                AudioBase.labelFont.draw(title, w >> 1, band >> 1, 3, true, p, 0);
            } else if (AudioBase.textRenderer != null) {
                AudioBase.textRenderer.draw(title, w >> 1, band >> 1, 3, true, p, 1);
            }
        }
        return b;
    }
}
