import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The small club crests (_ss.bin). File: byte count, short width, short height, then per crest short
 * length and that many bytes of PNG; frame = team index.
 */
public final class StatsFile {
    int width;
    int height;
    Image[] images;

    public static void load(int slot, String file) throws IOException {
        DataInputStream in = new DataInputStream(AudioBase.openStream(file));
        try {
            StatsFile f = new StatsFile();
            int count = in.readUnsignedByte();
            f.width = in.readUnsignedShort();
            f.height = in.readUnsignedShort();
            f.images = new Image[count];
            for (int k = 0; k < count; k++) {
                byte[] png = new byte[in.readUnsignedShort()];
                in.readFully(png);
                f.images[k] = Image.createImage(png, 0, png.length);
            }
            DataStore.entries[slot] = f;
        } finally {
            in.close();
        }
    }

    /** Draws crest `frame` with its top-left at (x, y); there is one variant (0). */
    public final void draw(float x, int y, int frame, int variant, Graphics g) {
        int ix = (int) x;
        g.setClip(ix, y, width, height);
        g.drawImage(images[frame], ix, y, 20);
    }
}
