import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box. Items: a Painter switches the font for the lines after it (smallFont until then), a
 * byte[] is one line (an empty one is a half-line gap), a byte[][] is several lines, an Image is a
 * picture centred in the box, null is nothing. When the text is taller than the box, up and down
 * scroll it line by line and two arrows show at the right of the box.
 */
public final class Listener extends Component {
    Object[] items;
    int textWidth;
    private int anchor;
    private int variant;
    /** The laid-out lines: a byte[] (with its font in lineFonts) or an Image. */
    private Vector lines = new Vector();
    private Vector lineFonts = new Vector();
    private int firstLine;
    private int maxFirstLine;
    private Arrow[] arrows;

    private static Vector collected = new Vector();
    private static Painter collectFont;

    public Listener(BaseScreen screen, int x, int y, int w, int h, int anchor, int variant, Object[] items) {
        super(screen, -1);
        bounds.set(x, y, x + w, y + h);
        textWidth = w;
        this.anchor = anchor;
        this.variant = variant;
        this.items = items;
        relayout();
        screen.elements.addElement(this);
    }

    /** Replaces item i and lays the box out again. */
    public final void setItem(int i, Object item) {
        items[i] = item;
        relayout();
    }

    public final void relayout() {
        lines.removeAllElements();
        lineFonts.removeAllElements();
        Painter font = smallFont;
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof Painter) {
                font = (Painter) item;
            } else if (item instanceof byte[]) {
                lines.addElement(item);
                lineFonts.addElement(font);
            } else if (item instanceof byte[][]) {
                byte[][] more = (byte[][]) item;
                for (int j = 0; j < more.length; j++) {
                    lines.addElement(more[j]);
                    lineFonts.addElement(font);
                }
            } else if (item instanceof Image) {
                lines.addElement(item);
                lineFonts.addElement(font);
            }
        }
        // The last first line is the one from which the rest of the text fits in the box.
        int boxHeight = bounds.bottom - bounds.top;
        int rest = 0;
        maxFirstLine = lines.size();
        while (maxFirstLine > 0 && rest + lineHeight(maxFirstLine - 1) <= boxHeight) {
            rest += lineHeight(--maxFirstLine);
        }
        if (maxFirstLine == lines.size() && maxFirstLine > 0) {
            maxFirstLine--;
        }
        firstLine = Math.min(firstLine, maxFirstLine);
        if (maxFirstLine > 0 && arrows == null) {
            arrows = new Arrow[]{new Arrow(screen, bounds.right + 2, bounds.top, 2),
                    new Arrow(screen, bounds.right + 2, bounds.bottom - 12, 3)};
            screen.elements.addElement(arrows[0]);
            screen.elements.addElement(arrows[1]);
        }
        updateArrows();
        dirty = true;
    }

    private int lineHeight(int i) {
        Object line = lines.elementAt(i);
        if (line instanceof Image) {
            return ((Image) line).getHeight();
        }
        Painter font = (Painter) lineFonts.elementAt(i);
        int h = font == null ? 0 : font.lineHeight();
        return ((byte[]) line).length == 0 ? h >> 1 : h;
    }

    private void updateArrows() {
        Arrow.showPair(arrows, firstLine > 0, firstLine < maxFirstLine);
    }

    /** Shows the box from its first line. */
    public final void open() {
        firstLine = 0;
        updateArrows();
        dirty = true;
    }

    public final int poll() {
        if (maxFirstLine > 0) {
            if (DisplayConfig.upPressed) {
                DisplayConfig.upPressed = false;
                if (firstLine > 0) {
                    firstLine--;
                    dirty = true;
                }
            } else if (DisplayConfig.downPressed) {
                DisplayConfig.downPressed = false;
                if (firstLine < maxFirstLine) {
                    firstLine++;
                    dirty = true;
                }
            }
            updateArrows();
        }
        return -1;
    }

    public final void paint() {
        int y = bounds.top;
        int centre = bounds.left + bounds.right >> 1;
        for (int i = firstLine, n = lines.size(); i < n; i++) {
            int h = lineHeight(i);
            // Only whole lines show, except a first line taller than the box (shown clipped).
            if (y + h > bounds.bottom && i > firstLine) {
                break;
            }
            Object line = lines.elementAt(i);
            bounds.clipTo(graphics);
            if (line instanceof Image) {
                graphics.drawImage((Image) line, centre, y, 17);
            } else {
                Painter font = (Painter) lineFonts.elementAt(i);
                if (font != null) {
                    if ((anchor & Graphics.HCENTER) != 0) {
                        font.draw((byte[]) line, centre, y, 17, true, graphics, variant);
                    } else {
                        font.draw((byte[]) line, bounds.left, y, 20, true, graphics, variant);
                    }
                }
            }
            y += h;
        }
    }

    public final void dispose() {
        Arrow.disposePair(arrows);
        super.dispose();
    }

    // The builder: collects items between calls until build() hands them out.

    public static void add(Object item) {
        if (item instanceof Painter) {
            collectFont = (Painter) item;
        }
        collected.addElement(item);
    }

    /**
     * Expands a layout from BaseScreen.helpText: 0 f font (0 smallFont, 1 textRenderer, 2
     * labelFont), 1 id text wrapped to width, 2 id image, 3 new line.
     */
    public static void add(Object layout, int width) {
        short[] ops = (short[]) layout;
        int i = 0;
        while (i < ops.length) {
            switch (ops[i++]) {
                case 0:
                    int f = ops[i++];
                    add(f == 0 ? smallFont : f == 1 ? textRenderer : labelFont);
                    break;
                case 1:
                    add(wrap(text(ops[i++]), collectFont != null ? collectFont : smallFont, width));
                    break;
                case 2:
                    add(image(ops[i++]));
                    break;
                default:
                    newLine();
                    break;
            }
        }
    }

    public static void newLine() {
        collected.addElement(new byte[0]);
    }

    public static Object[] build() {
        Object[] items = new Object[collected.size()];
        collected.copyInto(items);
        collected.removeAllElements();
        collectFont = null;
        return items;
    }
}
