import java.util.Vector;

/**
 * The players on the pitch, both sides (BaseScreen.initEntities makes the Vector), and the nearest-player
 * search the match's rules use.
 */
public final class EntityPool {

    static Vector entities;

    // The active player of tab nearest to (x, y); keepers are left out when outfield is set.
    static Player2 nearest(Tab tab, float x, float y, boolean outfield, Player2 skip) {
        Player2 best = null;
        float bestDist = Float.MAX_VALUE;
        for (int i = entities.size() - 1; i >= 0; i--) {
            Player2 p = (Player2) entities.elementAt(i);
            if (p.team != tab || !p.active || p == skip || (outfield && p.slot == 0)) {
                continue;
            }
            float dx = p.x - x;
            float dy = p.y - y;
            float d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }
}
