/**
 * A sliding panel of the match HUD: slideIn(edge) brings it from off-screen at an edge (0 left, 1
 * right, 2 top, 3 bottom) to its home position, slideOut(mode, edge) takes it away (mode 0 at once,
 * else sliding) and sets hideDone when it is gone. update() moves it, once a frame.
 */
public final class Panel {
    float x;
    float y;
    float width;
    float height;
    boolean visible;
    boolean hideDone;
    boolean justShown;
    private float homeX;
    private float homeY;
    private float targetX;
    private float targetY;
    private boolean hiding;

    public Panel(float x, float y, float w, float h) {
        this.x = homeX = targetX = x;
        this.y = homeY = targetY = y;
        width = w;
        height = h;
    }

    public final void update() {
        if (!visible) {
            return;
        }
        // Covers a third of the remaining distance each frame, at least a pixel.
        x = approach(x, targetX);
        y = approach(y, targetY);
        if (hiding && x == targetX && y == targetY) {
            hiding = false;
            hideDone = true;
        }
    }

    private static float approach(float from, float to) {
        float d = (to - from) / 3.0F;
        if (d > -1.0F && d < 1.0F) {
            d = to > from ? 1.0F : -1.0F;
            if (Math.abs(to - from) <= 1.0F) {
                return to;
            }
        }
        return from + d;
    }

    public final void slideIn(int edge) {
        outside(edge);
        x = targetX;
        y = targetY;
        targetX = homeX;
        targetY = homeY;
        visible = true;
        justShown = true;
        hiding = false;
        hideDone = false;
    }

    public final void slideOut(int mode, int edge) {
        outside(edge);
        hiding = true;
        hideDone = false;
        if (mode == 0 || !visible) {
            x = targetX;
            y = targetY;
            hiding = false;
            hideDone = true;
        }
    }

    /** Sets the target just off-screen at the edge, level with the home position. */
    private void outside(int edge) {
        targetX = homeX;
        targetY = homeY;
        switch (edge) {
            case 0:
                targetX = -width;
                break;
            case 1:
                targetX = DisplayConfig.designWidth;
                break;
            case 2:
                targetY = -height;
                break;
            default:
                targetY = DisplayConfig.designHeight;
                break;
        }
    }
}
