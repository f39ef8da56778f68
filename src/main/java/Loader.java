import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A table: a header line and rows of cells in smallFont, row backgrounds by style (6 ordinary, 8, 10
 * top places, 12 champion, 14 relegation), marked rows, a cursor row moved with up and down, and
 * scrolling with two arrows at the right when not every row fits.
 */
public final class Loader extends Component {
    private static int rowHeight = 11;
    private static int headerHeight = 11;
    private static int textColor = 0xFFFFFF;
    private static int shadowColor = 0x000000;
    /** The translucent row fills by colour (Integer to Image), all cacheWidth x cacheHeight. */
    static Hashtable cache;
    private static int cacheWidth;
    private static int cacheHeight;

    int cursor = -1;
    int visibleRows;
    private int top;
    private byte[][][] rows;
    private byte[][] headers;
    private int[] colX;
    private int[] colW;
    private int[] colAnchor;
    private int[] styles;
    private boolean[] marked;
    private Arrow[] arrows;

    public Loader() {
        super(null, -1);
    }

    public Loader(BaseScreen screen, int x, int y, int w, int h) {
        super(screen, -1);
        bounds.set(x, y, x + w, y + h);
        visibleRows = Math.max(1, (h - headerPitch()) / rowPitch());
        arrows = new Arrow[]{new Arrow(screen, bounds.right + 2, y + headerPitch(), 2),
                new Arrow(screen, bounds.right + 2, bounds.bottom - 12, 3)};
        for (int i = 0; i < 2; i++) {
            arrows[i].visible = false;
            screen.elements.addElement(arrows[i]);
        }
        screen.elements.addElement(this);
    }

    private static int rowPitch() {
        return rowHeight + 2;
    }

    private static int headerPitch() {
        return headerHeight + 3;
    }

    public static void setStyle(int rowHeight, int headerHeight, int textColor, int shadowColor) {
        Loader.rowHeight = rowHeight;
        Loader.headerHeight = headerHeight;
        Loader.textColor = textColor;
        Loader.shadowColor = shadowColor;
    }

    public static int[] rowStyles(int style, int count) {
        int[] a = new int[count];
        fillStyles(a, style, 0, count);
        return a;
    }

    public static void fillStyles(int[] a, int style, int from, int toExclusive) {
        for (int i = Math.max(from, 0); i < toExclusive && i < a.length; i++) {
            a[i] = style;
        }
    }

    /**
     * widths are relative column widths and anchors per column; when they are empty, the columns
     * take the width of their widest text plus an even share of the space left, centred (text
     * columns left-aligned in tables of five columns or more).
     */
    public final void setData(byte[][][] rows, byte[][] headers, int[] widths, int[] anchors, Object unused,
            int[] styles) {
        this.rows = rows;
        this.headers = headers;
        this.styles = styles;
        marked = new boolean[rows.length];
        cursor = -1;
        top = 0;
        int n = headers.length;
        int w = bounds.right - bounds.left;
        colX = new int[n];
        colW = new int[n];
        colAnchor = new int[n];
        int[] need = new int[n];
        boolean[] text = new boolean[n];
        for (int c = 0; c < n; c++) {
            for (int r = 0; r < rows.length; r++) {
                byte[] cell = cell(r, c);
                if (cell != null) {
                    need[c] = Math.max(need[c], smallFont.textWidth(cell));
                    for (int i = 0; i < cell.length && !text[c]; i++) {
                        text[c] = (cell[i] | 0x20) >= 'a' && (cell[i] | 0x20) <= 'z';
                    }
                }
            }
            // numbers keep a gap from their neighbours, so that "1" "1" does not read 11
            need[c] = Math.max(smallFont.textWidth(headers[c]) + 1, need[c] + (text[c] ? 1 : 3));
        }
        int sum = 0;
        if (widths != null && widths.length >= n) {
            for (int c = 0; c < n; c++) {
                sum += widths[c];
            }
            for (int c = 0; c < n; c++) {
                colW[c] = w * widths[c] / Math.max(sum, 1);
                colAnchor[c] = anchors != null && anchors.length > c ? anchors[c] : 17;
            }
        } else {
            for (int c = 0; c < n; c++) {
                colW[c] = need[c] + 3;
                colAnchor[c] = text[c] && n >= 5 ? 20 : 17;
                sum += colW[c];
            }
            for (int c = 0; sum < w && c < n; c++) {
                colW[c] += (w - sum) / n;
            }
        }
        fit(need, w);
        int x = bounds.left;
        for (int c = 0; c < n; c++) {
            colX[c] = x;
            x += colW[c];
        }
        dirty = true;
    }

    /**
     * Widens the columns narrower than their widest text with pixels from the columns that have room;
     * when the texts cannot all fit, the widest columns give way until the table fits its width.
     */
    private void fit(int[] need, int w) {
        int sum = 0;
        for (int c = 0; c < colW.length; c++) {
            colW[c] = Math.max(colW[c], need[c]);
            sum += colW[c];
        }
        for (; sum > w; sum--) {
            // a pixel from the widest column with room to spare, else from the widest of all
            int c = -1;
            int widest = 0;
            for (int i = 0; i < colW.length; i++) {
                if (colW[i] > need[i] && (c < 0 || colW[i] > colW[c])) {
                    c = i;
                }
                widest = colW[i] > colW[widest] ? i : widest;
            }
            colW[c < 0 ? widest : c]--;
        }
    }

    private byte[] cell(int r, int c) {
        byte[][] row = rows[r];
        return row != null && c < row.length ? row[c] : null;
    }

    public final void refresh() {
        scroll(top);
        dirty = true;
    }

    public final void select(int i) {
        cursor = i;
        if (i < top) {
            scroll(i);
        } else if (i >= top + visibleRows) {
            scroll(i - visibleRows + 1);
        }
        dirty = true;
    }

    public final void mark(int i) {
        if (i >= 0 && i < marked.length) {
            marked[i] = true;
            dirty = true;
        }
    }

    public final void unmark(int i) {
        if (i >= 0 && i < marked.length) {
            marked[i] = false;
            dirty = true;
        }
    }

    /** Scrolls so that row i is in the middle of the visible rows where possible. */
    public final void scrollTo(int i) {
        scroll(i - visibleRows / 2);
    }

    private void scroll(int first) {
        int max = Math.max(0, rows == null ? 0 : rows.length - visibleRows);
        top = Math.max(0, Math.min(first, max));
        Arrow.showPair(arrows, top > 0, top < max);
        dirty = true;
    }

    public final void swapRows(int a, int b) {
        byte[][] row = rows[a];
        rows[a] = rows[b];
        rows[b] = row;
        dirty = true;
    }

    /**
     * Up and down move the cursor (or scroll when there is none) and tell the screen; fire returns
     * the cursor row.
     */
    public final int poll() {
        if (rows == null) {
            return -1;
        }
        if (cursor >= 0 && DisplayConfig.fireAction) {
            DisplayConfig.fireAction = false;
            return cursor;
        }
        int move = 0;
        if (DisplayConfig.upPressed) {
            DisplayConfig.upPressed = false;
            move = -1;
        } else if (DisplayConfig.downPressed) {
            DisplayConfig.downPressed = false;
            move = 1;
        }
        if (move != 0) {
            if (cursor < 0) {
                scroll(top + move);
            } else if (cursor + move >= 0 && cursor + move < rows.length) {
                select(cursor + move);
                screen.handleElement(this, cursor);
            }
        }
        return -1;
    }

    public final void paint() {
        if (rows == null) {
            return;
        }
        Graphics g = graphics;
        int y = bounds.top;
        int w = bounds.right - bounds.left;
        for (int c = 0; c < headers.length; c++) {
            drawCell(headers[c], c, y, headerHeight, 1);
        }
        y += headerHeight + 1;
        bounds.clipTo(g);
        g.setColor(textColor);
        g.drawLine(bounds.left, y, bounds.right - 1, y);
        g.setColor(shadowColor);
        g.drawLine(bounds.left, y + 1, bounds.right - 1, y + 1);
        y += 2;
        for (int r = top; r < rows.length && r < top + visibleRows; r++, y += rowPitch()) {
            int style = styles != null && r < styles.length ? styles[r] : 6;
            int fill;
            switch (style) {
                case 8:
                    fill = 0x604080FF;
                    break;
                case 10:
                    fill = 0x6040C040;
                    break;
                case 12:
                    fill = 0x80E0B020;
                    break;
                case 14:
                    fill = 0x70E04040;
                    break;
                default:
                    fill = (r & 1) == 0 ? 0x30FFFFFF : 0x18FFFFFF;
                    break;
            }
            shade(g, bounds.left, y, w, rowPitch() - 1, r == cursor ? 0xD02E5AA8 : fill);
            if (marked[r] && r != cursor) {
                shade(g, bounds.left, y, w, rowPitch() - 1, 0x90FFD040);
            }
            if (r == cursor) {
                bounds.clipTo(g);
                g.setColor(textColor);
                g.drawRect(bounds.left, y, w - 1, rowPitch() - 2);
            }
            for (int c = 0; c < headers.length; c++) {
                drawCell(cell(r, c), c, y + 1, rowHeight, r == cursor ? 0 : 1);
            }
        }
    }

    private void drawCell(byte[] text, int c, int y, int h, int variant) {
        if (text == null) {
            return;
        }
        int anchor = colAnchor[c];
        int x = colX[c] + 2;
        int tw = smallFont.textWidth(text);
        if (tw > colW[c] - 4) {
            // a text that fills its column is centred, one wider than it keeps its start
            anchor = tw < colW[c] ? 17 : 20;
            x = colX[c] + 1;
        }
        if (anchor == 17) {
            x = colX[c] + (colW[c] >> 1);
        } else if (anchor == 24) {
            x = colX[c] + colW[c] - 2;
        }
        graphics.setClip(colX[c], y, colW[c], h);
        smallFont.draw(text, x, y, anchor, true, graphics, variant);
    }

    /**
     * Blends an ARGB colour over a rectangle of the screen, through an RGB image: MicroEmulator's
     * drawRGB neither blends nor clips.
     */
    private static void shade(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (cache == null || cacheWidth != w || cacheHeight != h) {
            cache = new Hashtable();
            cacheWidth = w;
            cacheHeight = h;
        }
        Integer key = new Integer(argb);
        Image fill = (Image) cache.get(key);
        if (fill == null) {
            cache.put(key, fill = ImageBuilder.create(w, h, argb).toImage());
        }
        g.setClip(x, y, w, h);
        g.drawImage(fill, x, y, 20);
    }

    public final void dispose() {
        Arrow.disposePair(arrows);
        super.dispose();
    }
}
