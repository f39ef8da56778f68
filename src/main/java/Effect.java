import javax.microedition.lcdui.Graphics;

/**
 * The aim gauge of a shot (GameScreen.startEffect): a marker at the goal line that sweeps across the goal.
 * value is the aim, in pixels from the goal's centre, bouncing between min and max; GameScreen shows it in
 * the aim panel and the shot leaves toward it.
 */
public final class Effect extends Sprite2 {

    float value;
    float min;
    float max;
    boolean active = true;
    private float step;
    private final int size;
    private final int color;
    private final int hotColor;
    private final int shadowColor;

    /**
     * (ox, oy, oz): the view when the gauge starts; the marker is pinned to the world, so only the zoom oz
     * is used (it scales the marker); range: the sweep's width in tenths of a pixel; period: the frames of one sweep; size: the marker's half
     * height; color, hotColor (aim between the posts), shadowColor: ARGB; (x, y): the goal's centre on the
     * world pitch.
     */
    Effect(float ox, float oy, float oz, int range, int period, int size, int color, int hotColor,
            int shadowColor, float x, float y) {
        this.x = x;
        this.y = y;
        max = range / 20F;
        min = -max;
        step = (max - min) / period;
        this.size = (int) (size * oz);
        this.color = color;
        this.hotColor = hotColor;
        this.shadowColor = shadowColor;
        anchor = Graphics.VCENTER | Graphics.HCENTER;
    }

    void update() {
        if (active) {
            value += step;
            if (value >= max) {
                value = max;
                step = -step;
            } else if (value <= min) {
                value = min;
                step = -step;
            }
        }
    }

    void draw(Graphics g, MenuData view) {
        int sx = viewX + (int) (x - view.originX);
        int sy = viewY + (int) (y - view.originY);
        g.setColor(shadowColor & 0xFFFFFF);
        g.drawLine(sx + (int) min, sy + 1, sx + (int) max, sy + 1);
        g.setColor((Math.abs(value) < Game.GW ? hotColor : color) & 0xFFFFFF);
        g.fillRect(sx + (int) value - 1, sy - size, 3, size + size);
    }
}
