/**
 * The match camera (game.menuData: originX/originY is the world point at the top left of the view,
 * originZ the zoom, 1) and the labels of the pause menu.
 */
public final class MenuData extends AudioBase {

    static byte[][] items;

    float originX;
    float originY;
    float originZ = 1F;

    static void init() {
        // Pause menu: line-ups (dialogs 2, 3), team info (4, 5), score (6), tactics (7), resume, quit.
        items = new byte[][]{text(46), text(9), text(10), text(4), text(84), text(85)};
    }

    // Moves the view a fifth of the way toward centring (x, y), kept inside the pitch's surroundings.
    void follow(float x, float y, boolean snap) {
        float tx = x - (GameGlobals.centerX - viewX);
        float ty = y - (GameGlobals.centerY - viewY);
        tx = Math.max(-Game.PW - 20, Math.min(Game.PW + 20 - viewW, tx));
        ty = Math.max(-Game.PL - 30, Math.min(Game.PL + 30 - viewH, ty));
        if (snap) {
            originX = tx;
            originY = ty;
        } else {
            originX += (tx - originX) * 0.2F;
            originY += (ty - originY) * 0.2F;
        }
    }
}
