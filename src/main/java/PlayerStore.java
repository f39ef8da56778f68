/*
 * Keeps match storage in static fields: parallel particle arrays indexed 0..count-1, which step
 * fills and moves and draw paints, and a slot table that add fills with one record per player. The
 * arrays are allocated outside this class; while alive is null, step and draw return at once.
 * reset nulls every array and zeroes both counters, so add needs slots allocated again before the
 * next match.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Match storage that BaseScreen.initEntities allocates: the particle arrays (rain or snow over the view, in
 * screen pixels) and one record per player (cards). EntityList.reset() drops it all.
 */
public final class PlayerStore {

    static boolean[] alive;
    static float[] xPos;
    static float[] yPos;
    static float[] speedX;
    static float[] speedY;
    static float[] angle;
    static float[] radius;
    static float[] scale;
    static float[] alpha;
    static boolean[] flags;
    /**
     * Number of particles spawned so far; the arrays must hold at least 50, the count rain asks
     * for.
     */
    static int count;
    static PlayerStore[] slots;
    /**
     * Next free index in slots; slots must have room for every add made before the next reset.
     */
    static int nextSlot;

    int yellows;

    static PlayerStore add() {
        PlayerStore s = new PlayerStore();
        slots[nextSlot++] = s;
        return s;
    }

    static void reset() {
        alive = null;
        xPos = null;
        yPos = null;
        speedX = null;
        speedY = null;
        angle = null;
        radius = null;
        scale = null;
        alpha = null;
        flags = null;
        count = 0;
        slots = null;
        nextSlot = 0;
    }

    // Weather: conditions 1 rain (fast streaks), 2 snow (slow drifting flakes); 0 clear has none.
    static void step(int conditions, int x, int y, int w, int h) {
        if (conditions == 0 || alive == null) {
            return;
        }
        // count only grows here, so after rain (50) a switch to snow (40) keeps all 50 particles.
        int wanted = conditions == 1 ? 50 : 40;
        while (count < wanted) {
            int i = count++;
            alive[i] = true;
            xPos[i] = x + AudioBase.random(w);
            yPos[i] = y + AudioBase.random(h);
            radius[i] = conditions == 1 ? 5 + AudioBase.random(4) : 1 + AudioBase.random(2);
            speedY[i] = conditions == 1 ? 9 + AudioBase.random(4) : 1 + AudioBase.random(2);
            speedX[i] = conditions == 1 ? -2 : 0;
        }
        for (int i = 0; i < count; i++) {
            // Snow sways: angle gains 0.15 a frame, and the flake drifts right while angle mod
            // 6.28 is under 3.14, so about 21 frames (3.14 / 0.15) right, then about 21 left.
            if (conditions == 2) {
                angle[i] += 0.15F;
                speedX[i] = angle[i] % 6.28F < 3.14F ? 0.5F : -0.5F;
            }
            xPos[i] += speedX[i];
            yPos[i] += speedY[i];
            // A particle that falls below the area or leaves it sideways goes back just above the
            // top edge (y minus its radius) at a new random x and keeps its speeds.
            if (yPos[i] > y + h || xPos[i] < x || xPos[i] > x + w) {
                yPos[i] = y - radius[i];
                xPos[i] = x + AudioBase.random(w);
            }
        }
    }

    static void draw(Graphics g, int conditions) {
        if (conditions == 0 || alive == null) {
            return;
        }
        g.setColor(conditions == 1 ? 0xA8C8F0 : 0xFFFFFF);
        for (int i = 0; i < count; i++) {
            int px = (int) xPos[i];
            int py = (int) yPos[i];
            int r = (int) radius[i];
            if (conditions == 1) {
                // Rain is a streak r long, slanting left by r/3 to match its leftward drift; snow
                // is an (r+1)-pixel square.
                g.drawLine(px, py, px - r / 3, py + r);
            } else {
                g.fillRect(px, py, r + 1, r + 1);
            }
        }
    }
}
