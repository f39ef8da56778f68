/**
 * A widget of a BaseScreen. BaseScreen.refresh drives it: prepare() erases, update() marks it for a
 * repaint, finish() paints; poll() reads input. It does not add itself to screen.elements.
 */
public abstract class Component extends AudioBase {
    /** One animation phase pair shared by all widgets, advanced once a frame by tick(). */
    static int state;
    static int prevState;
    private static int frames;

    BaseScreen screen;
    Rect bounds = new Rect();
    boolean dirty;
    boolean visible = true;

    public Component(BaseScreen screen, int id) {
        this.screen = screen;
    }

    /** The phase changes every 8 frames, so blinking parts repaint only then. */
    static void tick() {
        prevState = state;
        frames++;
        state = frames >> 3 & 1;
    }

    public void prepare() {
        BaseScreen.drawInRect(bounds);
    }

    public void update() {
        dirty = true;
    }

    public void finish() {
        paint();
    }

    public void paint() {
    }

    public int poll() {
        return -1;
    }

    public void dispose() {
        if (screen != null) {
            screen.elements.removeElement(this);
        }
    }

    /** Takes r as the bounds, kept inside the design area. */
    public final void applyBounds(Rect r) {
        bounds.set(r.left, r.top, r.right, r.bottom);
        bounds.intersect(0, 0, DisplayConfig.designWidth, DisplayConfig.designHeight);
    }
}
