import javax.microedition.lcdui.Image;

/**
 * A soft key icon in the bottom 20 pixel strip: side 0 sits in the left corner and answers the left
 * soft key, side 1 the right corner and the right soft key.
 */
public final class KeyBar extends Component {
    private int side;
    private Image icon;

    public KeyBar(BaseScreen screen, int side, Image icon) {
        super(screen, -1);
        this.side = side;
        this.icon = icon;
        int w = icon.getWidth() + 4;
        int bottom = DisplayConfig.designHeight;
        if (side == 0) {
            bounds.set(0, bottom - 20, w, bottom);
        } else {
            bounds.set(DisplayConfig.designWidth - w, bottom - 20, DisplayConfig.designWidth, bottom);
        }
        dirty = true;
        screen.elements.addElement(this);
    }

    public final void paint() {
        bounds.clipTo(graphics);
        int y = bounds.bottom - 10;
        if (side == 0) {
            graphics.drawImage(icon, bounds.left + 2, y, 6);
        } else {
            graphics.drawImage(icon, bounds.right - 2, y, 10);
        }
    }

    public final int poll() {
        if (side == 0) {
            if (DisplayConfig.leftSoftPressed) {
                DisplayConfig.leftSoftPressed = false;
                return 0;
            }
        } else if (DisplayConfig.rightSoftPressed) {
            DisplayConfig.rightSoftPressed = false;
            return 0;
        }
        return -1;
    }

    public final void dispose() {
        super.dispose();
        BaseScreen.drawInRect(bounds);
    }
}
