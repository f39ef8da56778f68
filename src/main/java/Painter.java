import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one sheet per colour variant, glyphs from `first` upward in one row, glyph i at x =
 * the sum of the widths before it. Bytes without a glyph (the space) advance spaceWidth.
 */
public final class Painter {
    private Image[] variants;
    private int first;
    private byte[] widths;
    private int[] offsets;
    private int height;
    private float spaceWidth;
    private int lastVariant;

    public Painter(Image[] variants, char first, byte[] widths, int lineHeight, float spaceWidth) {
        this.variants = variants;
        this.first = first;
        this.widths = widths;
        this.height = lineHeight;
        this.spaceWidth = spaceWidth;
        offsets = new int[widths.length];
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            offsets[i] = x;
            x += widths[i] & 0xFF;
        }
    }

    public final int lineHeight() {
        return height;
    }

    public final int textHeight(byte[][] lines) {
        return lines == null ? 0 : lines.length * height;
    }

    private float advance(int c) {
        int i = c - first;
        if (i >= 0 && i < widths.length) {
            return widths[i] & 0xFF;
        }
        return spaceWidth;
    }

    private float width(byte[] text) {
        float w = 0.0F;
        for (int i = 0; i < text.length; i++) {
            w += advance(text[i] & 0xFF);
        }
        return w;
    }

    public final int textWidth(byte[] text) {
        return text == null ? 0 : (int) (width(text) + 0.5F);
    }

    /** Draws with the variant used last. */
    public final void draw(byte[] text, int x, int y, int anchor, boolean keepClip, Object target) {
        draw(text, x, y, anchor, keepClip, target, lastVariant);
    }

    /**
     * Draws one line on a Graphics or a PixelPainter. keepClip true draws inside the target's clip
     * and restores it afterwards; false clips each glyph to itself only and leaves the last glyph's
     * clip. Anchors: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM, 64 BASELINE; else TOP|LEFT.
     */
    public final void draw(byte[] text, int x, int y, int anchor, boolean keepClip, Object target, int variant) {
        if (variant >= variants.length) {
            variant = variants.length - 1;
        } else if (variant < 0) {
            variant = 0;
        }
        lastVariant = variant;
        if (text == null) {
            return;
        }
        Image sheet = variants[variant];
        float px = x;
        if ((anchor & Graphics.RIGHT) != 0) {
            px -= width(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            px -= width(text) / 2.0F;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        Rect saved = clipOf(target);
        for (int i = 0; i < text.length; i++) {
            int gi = (text[i] & 0xFF) - first;
            if (gi >= 0 && gi < widths.length) {
                int w = widths[gi] & 0xFF;
                int gx = (int) px;
                if (keepClip) {
                    clip(target, saved.left, saved.top, saved.right - saved.left, saved.bottom - saved.top, false);
                    clip(target, gx, y, w, height, true);
                } else {
                    clip(target, gx, y, w, height, false);
                }
                if (target instanceof Graphics) {
                    ((Graphics) target).drawImage(sheet, gx - offsets[gi], y, 20);
                } else {
                    ((PixelPainter) target).drawImage(sheet, gx - offsets[gi], y, 20);
                }
                px += w;
            } else {
                px += spaceWidth;
            }
        }
        if (keepClip) {
            clip(target, saved.left, saved.top, saved.right - saved.left, saved.bottom - saved.top, false);
        }
    }

    private static Rect clipOf(Object target) {
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            return new Rect(g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
        }
        Rect c = ((PixelPainter) target).clip;
        return new Rect(c.left, c.top, c.right, c.bottom);
    }

    /**
     * Narrows the target's clip to the rectangle, or with narrow false replaces it.
     */
    private static void clip(Object target, int x, int y, int w, int h, boolean narrow) {
        if (target instanceof Graphics) {
            if (narrow) {
                ((Graphics) target).clipRect(x, y, w, h);
            } else {
                ((Graphics) target).setClip(x, y, w, h);
            }
        } else if (narrow) {
            ((PixelPainter) target).setClipRect(x, y, w, h);
        } else {
            ((PixelPainter) target).setRegion(x, y, w, h);
        }
    }
}
