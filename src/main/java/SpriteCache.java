import java.util.Vector;

/**
 * Fills Sprite2.spritePool. ConfigScreen calls init once; EntityList.reset() empties the pool at the end of a
 * match, so the match fills it again before the next one.
 */
public final class SpriteCache {

    static void init(int size) {
        Sprite2.spritePool = new Vector(size);
        for (int i = 0; i < size; i++) {
            Sprite2 s = new Sprite2();
            s.pooled = true;
            Sprite2.spritePool.addElement(s);
        }
    }
}
