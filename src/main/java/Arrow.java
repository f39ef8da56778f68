/**
 * A 12x12 triangle pointing left (0), right (1), up (2) or down (3); its colour follows the shared
 * animation phase. `visible` switches it on and off.
 */
public final class Arrow extends Component {
    private int dir;

    public Arrow(BaseScreen screen, int x, int y, int dir) {
        super(screen, -1);
        this.dir = dir;
        bounds.set(x, y, x + 12, y + 12);
    }

    /** The up and down arrows of a scrolling list or text box: each shows while there is more that way. */
    static void showPair(Arrow[] pair, boolean up, boolean down) {
        boolean[] on = {up, down};
        for (int i = 0; pair != null && i < 2; i++) {
            if (pair[i].visible || on[i]) {
                pair[i].dirty = true;
            }
            pair[i].visible = on[i];
        }
    }

    static void disposePair(Arrow[] pair) {
        for (int i = 0; pair != null && i < 2; i++) {
            pair[i].dispose();
        }
    }

    public final void paint() {
        int x = bounds.left;
        int y = bounds.top;
        bounds.clipTo(graphics);
        graphics.setColor(state == 0 ? 0xFFFFFF : 0xFFD040);
        switch (dir) {
            case 0:
                graphics.fillTriangle(x + 2, y + 6, x + 10, y + 1, x + 10, y + 11);
                break;
            case 1:
                graphics.fillTriangle(x + 10, y + 6, x + 2, y + 1, x + 2, y + 11);
                break;
            case 2:
                graphics.fillTriangle(x + 6, y + 2, x + 1, y + 10, x + 11, y + 10);
                break;
            default:
                graphics.fillTriangle(x + 6, y + 10, x + 1, y + 2, x + 11, y + 2);
                break;
        }
    }
}
