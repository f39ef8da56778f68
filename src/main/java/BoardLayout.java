import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of pictures drawn scaled and translucent: the menu icons (micons.bin) and the big club crests
 * (_ls.bin). File: byte count, short frame width, short frame height, then per picture short width,
 * short height, short length and that many bytes of PNG. Picture k is kind k and frame k.
 * load() reads a file into a DataStore slot; prepare() decodes the pictures of the last one loaded.
 */
public final class BoardLayout {
    private static BoardLayout loaded;
    /** Scratch pixels for scaled and translucent drawing. */
    private static int[] buffer;

    int width;
    int height;
    int[] frames;
    short[] cellIds;
    int[] cellWidth;
    int[] cellHeight;
    Image[] images;
    private byte[][] data;
    private int[][] pixels;
    private float baseScale;

    public static void load(int slot, String file, float scale) throws IOException {
        DataInputStream in = new DataInputStream(AudioBase.openStream(file));
        try {
            BoardLayout layout = new BoardLayout();
            layout.baseScale = scale;
            int count = in.readUnsignedByte();
            layout.width = (int) (in.readUnsignedShort() * scale);
            layout.height = (int) (in.readUnsignedShort() * scale);
            layout.frames = new int[count];
            layout.cellIds = new short[count];
            layout.cellWidth = new int[count];
            layout.cellHeight = new int[count];
            layout.data = new byte[count][];
            for (int k = 0; k < count; k++) {
                layout.frames[k] = k;
                layout.cellIds[k] = (short) k;
                layout.cellWidth[k] = (int) (in.readUnsignedShort() * scale);
                layout.cellHeight[k] = (int) (in.readUnsignedShort() * scale);
                in.readFully(layout.data[k] = new byte[in.readUnsignedShort()]);
            }
            DataStore.entries[slot] = layout;
            loaded = layout;
        } finally {
            in.close();
        }
    }

    /** Decodes the pictures of the layout loaded last. */
    public static void prepare() {
        BoardLayout layout = loaded;
        if (layout != null && layout.data != null) {
            layout.images = new Image[layout.data.length];
            layout.pixels = new int[layout.data.length][];
            for (int k = 0; k < layout.data.length; k++) {
                layout.images[k] = Image.createImage(layout.data[k], 0, layout.data[k].length);
            }
            layout.data = null;
        }
        loaded = null;
    }

    /** Frees the working pixels of every loaded layout (they are made again when needed). */
    public static void reset() {
        buffer = null;
        for (int i = 0; i < DataStore.entries.length; i++) {
            if (DataStore.entries[i] instanceof BoardLayout) {
                BoardLayout layout = (BoardLayout) DataStore.entries[i];
                if (layout.pixels != null) {
                    layout.pixels = new int[layout.pixels.length][];
                }
            }
        }
        System.gc();
    }

    /**
     * Draws picture `frame` centred in a frame box scale times the frame size with its top-left at
     * (x, y), alpha 0-255, inside the current clip of g. kind is the picture's kind (frames[kind]
     * is its frame).
     */
    public final void draw(float x, float y, float scale, int kind, int frame, int alpha, Graphics g) {
        if (images == null || alpha <= 0 || frame < 0 || frame >= images.length) {
            return;
        }
        Image img = images[frame];
        int iw = img.getWidth();
        int ih = img.getHeight();
        float s = scale * baseScale;
        int dw = (int) (iw * s + 0.5F);
        int dh = (int) (ih * s + 0.5F);
        int dx = (int) (x + width * scale / 2.0F) - (dw >> 1);
        int dy = (int) (y + height * scale / 2.0F) - (dh >> 1);
        if (dw <= 0 || dh <= 0) {
            return;
        }
        if (dw == iw && dh == ih && alpha >= 255) {
            g.drawImage(img, dx, dy, 20);
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int[] src = pixels[frame];
        if (src == null) {
            img.getRGB(src = pixels[frame] = new int[iw * ih], 0, iw, 0, 0, iw, ih);
        }
        if (buffer == null || buffer.length < dw * dh) {
            buffer = new int[dw * dh];
        }
        int k = 0;
        for (int j = 0; j < dh; j++) {
            int row = j * ih / dh * iw;
            for (int i = 0; i < dw; i++) {
                int p = src[row + i * iw / dw];
                buffer[k++] = ((p >>> 24) * alpha / 255) << 24 | p & 0xFFFFFF;
            }
        }
        // drawImage of an RGB image blends and clips; MicroEmulator's drawRGB does neither.
        g.drawImage(Image.createRGBImage(buffer, dw, dh, true), dx, dy, 20);
    }
}
