/**
 * A picture of a GameBoard menu that glides between places: moveTo sets where it goes, and update()
 * follows the board's eased progress (board.sinAngle, 0 to 1). alpha runs 0 to 255.
 */
public class Piece extends AudioBase {
    /** The layout of the live board and half its frame size (one board is live at a time). */
    static BoardLayout layout;
    static int halfWidth;
    static int halfHeight;

    GameBoard board;
    float x;
    float y;
    float scale = 1.0F;
    float alpha;
    float targetX;
    float targetY;
    /** True until the piece is first placed, and again once it has been sent out (mode 2). */
    boolean moving = true;
    private float fromX;
    private float fromY;
    private float fromScale;
    private float fromAlpha;
    private float targetScale;
    private float targetAlpha;

    public Piece(GameBoard board) {
        this.board = board;
    }

    public final void setPosition(float x, float y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    /**
     * Animates from where the piece is now to the target. Mode 0 places a new piece (set where it
     * starts with setPosition first), 1 moves a placed one, 2 sends it out (fading to the given
     * alpha), after which it counts as new again.
     */
    public final void moveTo(int mode, float x, float y, float scale, float alpha) {
        fromX = this.x;
        fromY = this.y;
        fromScale = this.scale;
        fromAlpha = this.alpha;
        targetX = x;
        targetY = y;
        targetScale = scale;
        targetAlpha = alpha;
        moving = mode == 2;
    }

    public void update() {
        float t = board.sinAngle;
        x = fromX + (targetX - fromX) * t;
        y = fromY + (targetY - fromY) * t;
        scale = fromScale + (targetScale - fromScale) * t;
        alpha = fromAlpha + (targetAlpha - fromAlpha) * t;
    }

    /**
     * The direction of (dx, dy) in degrees, 0 to 360, counter-clockwise on screen (y grows
     * downward): angleOf(1, 0) = 0, angleOf(0, -1) = 90. CLDC has no atan2.
     */
    static float angleOf(float dx, float dy) {
        float ax = Math.abs(dx);
        float ay = Math.abs(dy);
        if (ax == 0.0F && ay == 0.0F) {
            return 0.0F;
        }
        boolean steep = ay > ax;
        float r = steep ? ax / ay : ay / ax;
        // atan(r) for r in 0..1, within 0.0015 radians
        float a = (0.7853982F * r - r * (r - 1.0F) * (0.2447F + 0.0663F * r)) * 57.29578F;
        if (steep) {
            a = 90.0F - a;
        }
        if (dx < 0.0F) {
            a = 180.0F - a;
        }
        if (dy > 0.0F) {
            a = 360.0F - a;
        }
        return a;
    }
}
