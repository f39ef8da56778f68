/*
 * Draws one menu row with a label and, when options are given, a value column that cycles through
 * them. The constructor sizes the row from the theme font: label, a gap, 12 pixels for an arrow,
 * the widest option and 12 more. drawOption paints the row plain or highlighted over a three-part
 * background, and shows the arrows only when highlighted.
 */
import javax.microedition.lcdui.Image;

public final class OptionItem extends Component {

    private ItemMenu theme;

    private byte[] label;

    byte[][] options;

    private int optionCount;

    int selectedIndex;

    int valueX;

    private int valueOffset;

    int width;

    int lastX;

    boolean enabled = true;

    private boolean[] optionEnabled;

    /**
     * Both arrows must be set before drawOption(true) is called on a row with options.
     */
    Arrow leftArrow;

    Arrow rightArrow;

    public OptionItem(BaseScreen screen, int x, ItemMenu theme, byte[] label,
            byte[][] options) {
        super(screen, -1);
        this.theme = theme;
        this.label = label;
        this.options = options;
        width = this.theme.font.textWidth(this.label);
        if (this.options != null) {
            optionCount = this.options.length;
            optionEnabled = new boolean[optionCount];
            int maxOptW = 0;
            for (int j = 0; j < optionCount; j++) {
                optionEnabled[j] = true;
                int optW = this.theme.font.textWidth(this.options[j]);
                maxOptW = maxOptW > optW ? maxOptW : optW;
            }
            // Example: label 40 wide, designWidth 240, widest option 60 gives valueX 42,
            // valueOffset 54 + 30 = 84, lastX 114 and width 126.
            width += DisplayConfig.designWidth * 10 / 1000;
            valueX = width;
            width += 12;
            valueOffset = width + (maxOptW >> 1);
            width += maxOptW;
            lastX = width;
            width += 12;
        }
    }

    public final void paint() {
        drawOption(false);
    }

    public final void drawOption(boolean highlight) {
        int x = bounds.left;
        int y = bounds.top;
        int textX = x + 10;
        int textY = y + 2;
        int variant = theme.labelVariant;
        if (highlight) {
            // Background: left cap, repeated middle tiles, right cap
            int remaining = width;
            Image img = theme.image;
            int imageHeight = theme.imageHeight;
            graphics.setClip(x, y, 8, imageHeight);
            graphics.drawImage(img, x, y, 20);
            int drawX = x + 8;
            // Background image layout: an 8-pixel left cap, a 27-pixel middle at offset 8, and a
            // 13-pixel right cap at offset 35; the 21 cap pixels come off first. Width 126 gives 3
            // middles plus a 24-pixel part, so the right cap ends exactly at width.
            remaining -= 21;
            int midTiles = remaining / 27;
            int idx = 0;
            while (idx < midTiles) {
                graphics.setClip(drawX, y, 27, imageHeight);
                graphics.drawImage(img, drawX - 8, y, 20);
                idx++;
                drawX += 27;
            }
            int leftover;
            if ((leftover = remaining % 27) > 0) {
                graphics.setClip(drawX, y, leftover, imageHeight);
                graphics.drawImage(img, drawX - 8, y, 20);
                drawX += leftover;
            }
            graphics.setClip(drawX, y, 13, imageHeight);
            graphics.drawImage(img, drawX - 27 - 8, y, 20);
            // Variant 0 draws the label in the highlight style instead of the menu's label variant.
            variant = 0;
        }
        theme.font.draw(label, textX, textY, 20, false, graphics, variant);
        if (options != null) {
            // Anchor 17 centres the value at textX + valueOffset, the middle of the widest
            // option's column.
            theme.font.draw(options[selectedIndex], textX + valueOffset, textY, 17, false, graphics);
            if (highlight) {
                leftArrow.paint();
                rightArrow.paint();
            }
        }
    }

    // Steps through the options, skipping disabled ones
    public final void moveSelection(int direction) {
        // Adding optionCount keeps the sum non-negative, so -1 from 0 wraps to the last option.
        // Options must be non-null with at least one enabled, or the loop cannot finish.
        do {
            selectedIndex = (selectedIndex + direction + optionCount) % optionCount;
        } while (!optionEnabled[selectedIndex]);
        dirty = true;
    }

    public final int poll() {
        return -1;
    }
}
