/*
 * Shows a list of option rows, each an OptionItem drawn with the same row image, and scrolls a
 * window of them through the list. A constructor sets the row pitch in setImage, then setItems
 * builds the rows, works out how many fit in the given height and adds the menu to the screen's
 * element list. Row bounds are set only by layoutItems, which runs from setPosition and on
 * scrolling. The window starts at firstIndex and wraps modulo itemCount, and every per-row loop
 * walks that same circular range. poll reads and clears DisplayConfig key flags each frame and
 * returns the chosen index on fire, otherwise -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu extends Component {
    Image image;
    int imageHeight;
    private int contentWidth;
    int visibleHeight;
    private int rowOffset;
    private int itemCount;
    int selected;
    private boolean enabled = true;
    OptionItem[] items;
    private int posX;
    private int posY;
    private int visibleCount;
    private int firstIndex;
    private int rowStep;
    private Arrow[] arrows = new Arrow[2];
    private int arrowGap;
    int labelVariant = 1;
    Painter font = ItemMenu.defaultFont;
    static Painter defaultFont;

    /**
     * The extent is sized for all labels, so with the usual row sizes every row is visible and
     * nothing scrolls.
     */
    public ItemMenu(BaseScreen screen, int id, int offset, byte[][] labels, Image image) {
        super(screen, id);
        setImage(offset, image, 0);
        setItems(labels, null, extentFor(labels.length));
    }

    /**
     * An offset of -2 makes rows overlap by two pixels, and each row gets its own option list.
     */
    public ItemMenu(BaseScreen screen, byte[][] labels, byte[][][] options, Image image) {
        super(screen, 0);
        setImage(-2, image, 0);
        setItems(labels, options, extentFor(labels.length));
    }

    /**
     * The caller's pixel extent can hold fewer rows than there are labels, which makes the menu
     * scroll; an arrowGap of -5 pulls the lower scroll arrow up.
     */
    public ItemMenu(BaseScreen screen, byte[][] labels, Image image, int extent) {
        super(screen, -1);
        setImage(0, image, -5);
        setItems(labels, null, extent);
    }

    public ItemMenu(BaseScreen screen, byte[][] labels, byte[][][] options, Image image, int extent) {
        super(screen, -1);
        setImage(0, image, -5);
        setItems(labels, options, extent);
    }

    /**
     * rowStep is the distance between row tops, so a negative offset overlaps rows: an image 20
     * high with offset -2 gives rows every 18 pixels.
     */
    private void setImage(int offset, Image image, int arrowGap) {
        this.image = image;
        imageHeight = this.image.getHeight();
        this.rowOffset = offset;
        rowStep = imageHeight + this.rowOffset;
        this.arrowGap = arrowGap;
    }

    /**
     * The extent must be known before rows are built, since visibleHeight and the row count are
     * derived from it here.
     */
    private void setItems(byte[][] labels, byte[][][] options, int extent) {
        itemCount = labels.length;
        // Counts the full pitches that fit, then adds one row if the leftover holds a whole image,
        // because the last row needs no trailing offset. With image 20 and offset 5 (pitch 25),
        // extent 100 gives 4 rows, while extent 120 gives 4 plus leftover 20, so 5 rows at 0, 25,
        // 50, 75 and 100.
        visibleCount = extent / rowStep;
        if (extent - visibleCount * rowStep >= imageHeight) {
            visibleCount++;
        }
        // At least one row, but never more rows than items.
        visibleCount = Math.min(Math.max(visibleCount, 1), itemCount);
        firstIndex = 0;
        items = new OptionItem[itemCount];
        contentWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            byte[][] opts = null;
            if (options != null) {
                opts = options[i];
            }
            items[i] = new OptionItem(screen, -1, this, labels[i], opts);
            contentWidth = contentWidth > items[i].width ? contentWidth : items[i].width;
        }
        // Pads the widest label by 24 pixels; layoutItems later gives every row this one width.
        contentWidth += 24;
        visibleHeight = extentFor(visibleCount);
        screen.elements.addElement(this);
    }

    /**
     * Height of count stacked rows: pitches between tops plus one full image for the last. Three
     * rows of image 20 with offset 5 give 25*2+20 = 70.
     */
    private int extentFor(int count) {
        return rowStep * (count - 1) + imageHeight;
    }

    /**
     * The anchor uses MIDP Graphics bits and refers to the visible block, contentWidth wide and
     * visibleHeight tall; without these bits it is top-left.
     */
    public final void setPosition(int x, int y, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= visibleHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= visibleHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= contentWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= contentWidth >> 1;
        }
        this.posX = x;
        this.posY = y;
        layoutItems();
    }

    private void layoutItems() {
        int index = this.firstIndex;
        // last is the exclusive end of the window; when every item is visible it equals
        // firstIndex, so the do-while still visits each item once before stopping.
        int last = (this.firstIndex + visibleCount) % itemCount;
        int y = this.posY;
        do {
            OptionItem item = items[index];
            int x = this.posX;
            int w = this.contentWidth;
            item.width = w;
            item.bounds.set(x, y, x + w, y + imageHeight);
            // Rows with options get new left and right arrows on each layout, 10 pixels in and 3
            // down, shifted by the item's valueX and lastX.
            if (item.options != null) {
                int arrowX = x + 10;
                int arrowY = y + 3;
                item.leftArrow = new Arrow(item.screen, arrowX + item.valueX, arrowY, 0);
                item.rightArrow = new Arrow(item.screen, arrowX + item.lastX, arrowY, 1);
            }
            index = (index + 1) % itemCount;
            y += rowStep;
        } while (index != last);
    }

    /**
     * Scroll arrows exist only when items outnumber visible rows; x works out to posX +
     * contentWidth/2 - 6, centring them, with the up arrow 12 pixels above the block and the down
     * arrow arrowGap below it.
     */
    public final void refresh() {
        if (itemCount > visibleCount) {
            int x = this.posX + this.posX + contentWidth - 12 >> 1;
            arrows[0] = new Arrow(screen, x, posY - 12, 2);
            arrows[1] = new Arrow(screen, x, posY + visibleHeight + arrowGap, 3);
            screen.elements.addElement(arrows[0]);
            screen.elements.addElement(arrows[1]);
        }
        updateArrows();
    }

    /**
     * Keys are checked in priority order: fire, then up, then down, and left or right only on a
     * row that has options.
     */
    public final int poll() {
        int result = -1;
        OptionItem item = items[selected];
        if (DisplayConfig.fireAction) {
            DisplayConfig.fireAction = false;
            result = selected;
        } else if (DisplayConfig.upPressed) {
            // The up or down flag is cleared once the selection has moved.
            DisplayConfig.upPressed = !moveSelection(-1);
        } else if (DisplayConfig.downPressed) {
            DisplayConfig.downPressed = !moveSelection(1);
        } else if (item.options != null) {
            if (DisplayConfig.leftHeld) {
                DisplayConfig.leftHeld = false;
                item.moveSelection(-1);
                dirty = true;
                // Tells the screen about an option change with code 1; moveSelection reports
                // selection changes with code 0.
                screen.handleElement(this, 1);
            } else if (DisplayConfig.rightHeld) {
                DisplayConfig.rightHeld = false;
                item.moveSelection(1);
                dirty = true;
                screen.handleElement(this, 1);
            }
            if (state != prevState) {
                dirty = true;
                item.dirty = true;
            }
        }
        // Scroll arrows are marked for redraw whenever the component's state changes.
        if (itemCount > visibleCount && state != prevState) {
            arrows[1].dirty = true;
            arrows[0].dirty = true;
        }
        return result;
    }

    /**
     * Steps circularly past disabled items and returns true only if the selection changed; with 5
     * items, moving up from 0 gives (0-1+5)%5 = 4.
     */
    private boolean moveSelection(int dir) {
        int prev = this.selected;
        OptionItem item = items[this.selected];
        do {
            this.selected = (this.selected + dir + itemCount) % itemCount;
        } while (!items[this.selected].enabled);
        if (prev != this.selected) {
            boolean inWindow = true;
            // If firstIndex is below end the window is one run; otherwise it wraps, and only
            // indexes from end up to firstIndex lie outside. With 6 items, firstIndex 4 and 3
            // visible, end is 1, the window is 4, 5, 0, and index 2 is outside.
            if (itemCount > visibleCount) {
                int end = (firstIndex + visibleCount) % itemCount;
                if (firstIndex < end) {
                    if (this.selected < firstIndex || this.selected >= end) {
                        inWindow = false;
                    }
                } else if (this.selected < firstIndex && this.selected >= end) {
                    inWindow = false;
                }
            }
            if (!inWindow) {
                // Moving up puts the selection in the top row, moving down puts it in the bottom
                // row: with 6 items and 3 visible, reaching 0 downwards gives (0+6-3+1)%6 = 4, so
                // the window becomes 4, 5, 0.
                if (dir < 0) {
                    firstIndex = this.selected;
                } else {
                    firstIndex = (this.selected + itemCount - visibleCount + 1) % itemCount;
                }
                layoutItems();
                update();
            } else {
                // Without scrolling, only the old and new rows are redrawn; a scroll re-lays and
                // updates every visible row instead.
                item.dirty = true;
                dirty = true;
                items[this.selected].dirty = true;
            }
            updateArrows();
            screen.handleElement(this, 0);
            return true;
        }
        return false;
    }

    /**
     * Only the selected row shows its option arrows; checking rightArrow is enough because
     * layoutItems creates both together.
     */
    private void updateArrows() {
        int index = this.firstIndex;
        int last = (this.firstIndex + visibleCount) % itemCount;
        do {
            OptionItem item = items[index];
            boolean isSelected = index == selected;
            if (item.rightArrow != null) {
                item.leftArrow.visible = isSelected;
                item.rightArrow.visible = isSelected;
            }
        } while ((index = (index + 1) % itemCount) != last);
    }

    public final void prepare() {
        int index = this.firstIndex;
        int last = (this.firstIndex + visibleCount) % itemCount;
        do {
            Component element;
            if ((element = items[index]).dirty) {
                element.prepare();
            }
        } while ((index = (index + 1) % itemCount) != last);
    }

    /**
     * Redraws only dirty visible rows, highlighting the selected one only while the menu is
     * enabled.
     */
    public final void finish() {
        boolean enabledNow = this.enabled;
        int index = this.firstIndex;
        int last = (this.firstIndex + visibleCount) % itemCount;
        do {
            OptionItem item;
            if ((item = items[index]).dirty) {
                item.drawOption(index == selected && enabledNow);
                item.dirty = false;
            }
        } while ((index = (index + 1) % itemCount) != last);
    }

    public final void update() {
        super.update();
        int index = this.firstIndex;
        int last = (this.firstIndex + visibleCount) % itemCount;
        do {
            items[index].update();
        } while ((index = (index + 1) % itemCount) != last);
    }

    /**
     * Removes only the scroll arrows that refresh added; row arrows are not touched here.
     */
    public final void dispose() {
        for (int i = 0; i < arrows.length; i++) {
            Arrow arrow;
            if ((arrow = arrows[i]) != null) {
                screen.elements.removeElement(arrow);
            }
        }
        super.dispose();
    }

    /**
     * Returns the option index currently chosen in row i.
     */
    public final int value(int i) {
        return items[i].selectedIndex;
    }

    public final void setValue(int i, int selectedIndex) {
        items[i].selectedIndex = selectedIndex;
    }

    /**
     * Uses the straight, non-wrapping window and does not re-lay rows. With selected 7, 3 visible
     * and firstIndex 2, firstIndex becomes 5.
     */
    public final void scrollToSelected() {
        if (firstIndex > selected) {
            firstIndex = selected;
            return;
        }
        if (selected >= firstIndex + visibleCount) {
            firstIndex = selected - visibleCount + 1;
        }
    }
}
