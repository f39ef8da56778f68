/*
 * Gives its subclasses one set of static tools for a frame-driven game: a frame counter that also
 * steps the shared widget animation, text tables read lazily from resource files, byte-string
 * templating and word wrapping, a cache of PNG images keyed by small ids, tinted font sheets,
 * one-record persistence in the record store, and ARGB blending. The text and image helpers read
 * through openStream and loadBytes, and the text tables are built on their first lookup. Because
 * everything is static, the canvas, fonts and view rectangle set by one screen are seen by every
 * other subclass until they are replaced.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.rms.RecordStore;

/**
 * Shared base of the screens, widgets and the sound player: the canvas, the frame clock, the
 * fonts, the texts, the image cache and the record store helpers.
 */
public abstract class AudioBase {

    static DisplayConfig engine;
    static Graphics graphics;
    static DirectGraphics directGraphics;
    static Graphics3D graphics3D;
    static Random random;
    /**
     * Frame clock, advanced once per frame by updateAudio(); sound events are due against it.
     */
    static int ticks;
    /**
     * The view rectangle in design pixels; Game.resume sets it to the full width and the height
     * less a 20 pixel strip, and the match's drawing and sprite positions are offset by viewX and
     * viewY.
     */
    static int viewX;
    static int viewY;
    static int viewW;
    static int viewH;
    static Painter textRenderer;
    static Painter smallFont;
    static Painter labelFont;
    // Tracks: 0 splash jingle, 1 menu music, 2 match, 3 season end.
    static String[] sourceNames = { "0.mid", "1.mid", "2.mid", "3.mid" };
    private static byte[][] texts;
    private static byte[][] labels;
    /**
     * One slot per image id, so ids must stay within 0 to 99; a null slot means not loaded yet, or
     * freed.
     */
    private static Image[] images = new Image[100];
    private static String[] fontSheets;
    private static int[][] fontColors;

    /**
     * Masking the sign bit makes the value non-negative before the modulo, so the result is 0 to n
     * - 1 and n must be positive; random(2001) gives 0 to 2000.
     */
    static int random(int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, DisplayConfig.designWidth, DisplayConfig.designHeight);
    }

    static void initAudio() {
        ticks = 0;
    }

    /**
     * Clears keepAlive before reset and then stops every track from 0 to trackCount - 1.
     */
    static void releaseAudio() {
        SoundPlayer sound = DisplayConfig.soundManager;
        if (sound != null) {
            sound.keepAlive = false;
            sound.reset();
            for (int i = 0; i < sound.trackCount; i++) {
                sound.stop(i);
            }
        }
    }

    /**
     * The per-frame step: the frame clock and then the widget blink phase shared by every
     * Component.
     */
    static void updateAudio() {
        ticks++;
        Component.tick();
    }

    // Texts: ASCII bytes, one line of text.txt per id, player names from names.txt at 200 on.

    static byte[] text(int id) {
        // Built on the first lookup: the lines of text.txt come first and those of names.txt
        // follow them in one table, so each name's id depends on how many lines text.txt has.
        if (texts == null) {
            Vector lines = new Vector();
            readLines("text.txt", lines);
            readLines("names.txt", lines);
            texts = new byte[lines.size()][];
            lines.copyInto(texts);
        }
        return texts[id];
    }

    static byte[] buildLabel(int id, byte[] arg) {
        if (labels == null) {
            Vector lines = new Vector();
            readLines("labels.txt", lines);
            labels = new byte[lines.size()][];
            lines.copyInto(labels);
        }
        return insert(labels[id], arg);
    }

    /**
     * Splits only on '\n', so a '\r' stays at the end of its line. An empty line in the middle is
     * kept, but the empty piece after a final newline is not: "a\nb\n" gives "a" and "b", and
     * "a\n\nb" gives "a", "" and "b".
     */
    private static void readLines(String name, Vector lines) {
        byte[] data = loadBytes(name);
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                if (i > start || i < data.length) {
                    byte[] line = new byte[i - start];
                    System.arraycopy(data, start, line, 0, line.length);
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
    }

    /**
     * Uses the platform's default encoding, as asString does on the way back.
     */
    static byte[] toBytes(String s) {
        return s.getBytes();
    }

    static String asString(byte[] b) {
        return new String(b);
    }

    /**
     * Puts arg in place of the first '%' of the template; a template without one gets arg appended.
     */
    static byte[] insert(byte[] template, byte[] arg) {
        // Only the first '%' is replaced. Example: template "Goal %!" with arg "5" finds at = 5
        // and rest = 1, and builds "Goal " + "5" + "!"; with no '%', at equals the length, rest is
        // 0 and arg goes on the end.
        int at = 0;
        while (at < template.length && template[at] != '%') at++;
        int rest = at < template.length ? template.length - at - 1 : 0;
        byte[] out = new byte[at + arg.length + rest];
        System.arraycopy(template, 0, out, 0, at);
        System.arraycopy(arg, 0, out, at, arg.length);
        System.arraycopy(template, template.length - rest, out, at + arg.length, rest);
        return out;
    }

    static byte[] format(int id, byte[] arg) {
        return insert(text(id), arg);
    }

    /**
     * Text a with text b put in place of its first '%'.
     */
    static byte[] textOption(int a, int b) {
        return format(a, text(b));
    }

    static byte[][] wrapText(int id, Painter font, int width) {
        return wrap(text(id), font, width);
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a single word wider than width
     * stays on a line of its own.
     */
    static byte[][] wrap(byte[] text, Painter font, int width) {
        // Each line grows one byte at a time, and the prefix is measured again after each byte;
        // the first byte of a line is always taken, so even a glyph wider than width moves the
        // loop on. Example with room for three characters in "ab cd": "ab " fits and marks the
        // space at 2, "ab c" is too wide, the line ends at that space as "ab", the space is
        // skipped and "cd" follows. A run with no space after the line's start is cut wherever the
        // width runs out.
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length) {
                byte[] part = new byte[end + 1 - start];
                System.arraycopy(text, start, part, 0, part.length);
                if (font.textWidth(part) > width && end > start) break;
                if (text[end] == ' ') lastBreak = end;
                end++;
            }
            if (end < text.length && lastBreak > start) end = lastBreak;
            byte[] line = new byte[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            while (start < text.length && text[start] == ' ') start++;
        }
        byte[][] out = new byte[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    static String numberText(int id) {
        return asString(text(id));
    }

    static byte[] withValue(byte[] prefix, int id) {
        return toBytes(asString(prefix) + numberText(id));
    }

    // Resources

    static InputStream openStream(String name) {
        // The leading '/' resolves the name from the root of the application's resources, not
        // relative to this class's package.
        return AudioBase.class.getResourceAsStream("/" + name);
    }

    /**
     * Copies the stream byte by byte and gives null when reading fails with an IOException.
     */
    static byte[] loadBytes(String name) {
        try {
            InputStream in = openStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) out.write(b);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static Image readImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    /**
     * A read that fails leaves the slot null, so the next call tries the file again.
     */
    static Image image(int id) {
        if (images[id] == null) {
            try {
                images[id] = readImage(id + ".png");
            } catch (IOException e) {
            }
        }
        return images[id];
    }

    /**
     * Both ends are included: loadImages(15, 25) loads eleven images.
     */
    static void loadImages(int first, int last) {
        for (int i = first; i <= last; i++) image(i);
    }

    static void freeImages(int first, int last) {
        for (int i = first; i <= last; i++) images[i] = null;
    }

    static void releaseImage(int id) {
        images[id] = null;
    }

    /**
     * Sprite frames and landscape variants are read from the file on each call and not kept in the
     * cache.
     */
    static Image loadSprite(int sheet, int frame) {
        try {
            return readImage("s" + sheet + "_" + frame + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    static Image loadVariantImage(int id, boolean landscape) {
        if (!landscape) return image(id);
        try {
            return readImage(id + "l.png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * cfonts.bin lists per font its glyph sheet and the colours of its variants.
     */
    static void readFontConfig(DataInputStream in) throws IOException {
        // Per font, in order: the sheet's file name (readUTF), one byte with the number of colour
        // variants, then that many int colours; exactly two fonts are read.
        fontSheets = new String[2];
        fontColors = new int[2][];
        for (int f = 0; f < 2; f++) {
            fontSheets[f] = in.readUTF();
            fontColors[f] = new int[in.readByte()];
            for (int v = 0; v < fontColors[f].length; v++) fontColors[f][v] = in.readInt();
        }
    }

    /**
     * Each pixel keeps the sheet's alpha and takes the variant's RGB, so the sheet's shape becomes
     * glyphs of one solid colour; the sheet is read from its file again on every call.
     */
    static Image fontImage(int font, int variant) throws IOException {
        Image sheet = readImage(fontSheets[font]);
        int w = sheet.getWidth();
        int h = sheet.getHeight();
        int[] pixels = new int[w * h];
        sheet.getRGB(pixels, 0, w, 0, 0, w, h);
        int color = fontColors[font][variant] & 0xffffff;
        for (int i = 0; i < pixels.length; i++) pixels[i] = pixels[i] & 0xff000000 | color;
        return Image.createRGBImage(pixels, w, h, true);
    }

    // The medium font of the menus and the match.
    static Painter mediumFont() throws IOException {
        // Array index 0 holds cfonts colour 1 and index 1 holds colour 0, so drawing with variant
        // 1 uses cfonts colour 0.
        return new Painter(new Image[]{fontImage(1, 1), fontImage(1, 0)}, '!', loadBytes("mfont.bin"), 14, 6.1F);
    }

    // Record stores: one record per store.

    static DataInputStream openRecord(String name) {
        // Reads record 1 only; openRecordStore(name, false) fails on a store that was never saved,
        // and that failure, like any other, gives null.
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first save adds the record and later saves overwrite record 1; any failure gives false.
     */
    static boolean saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Source-over of two ARGB pixels; a fully transparent destination takes the source as it is,
     * alpha included.
     */
    static int blend(int src, int dst) {
        // Example: src 0x80FF0000 over dst 0xFF0000FF gives sa 128, a = 128 + 255 * 127 / 255 =
        // 255, r = 255 * 128 / 255 = 128, b = 255 * 127 / 255 = 127, so the result is 0xFF80007F.
        int sa = src >>> 24;
        int da = dst >>> 24;
        if (sa == 255 || da == 0) return src;
        if (sa == 0) return dst;
        int a = sa + (da * (255 - sa)) / 255;
        int r = (((src >> 16) & 255) * sa + ((dst >> 16) & 255) * (255 - sa)) / 255;
        int g = (((src >> 8) & 255) * sa + ((dst >> 8) & 255) * (255 - sa)) / 255;
        int b = ((src & 255) * sa + (dst & 255) * (255 - sa)) / 255;
        return a << 24 | r << 16 | g << 8 | b;
    }
}
