/**
 * A draw layer of the match: a fixed number of sprites (EntityList.getLayer(i)). Layer 0 holds the players,
 * the ball and the aim marker and is drawn sorted by depth; layer 1 is drawn over it, layers 2 to 5 under it.
 */
public final class Entity {

    Sprite2[] items;
    int count;

    Entity(int capacity, int id) {
        items = new Sprite2[capacity];
    }

    // A full layer or a sprite already held is left as it is.
    void add(Sprite2 s) {
        for (int i = 0; i < count; i++) {
            if (items[i] == s) {
                return;
            }
        }
        if (count < items.length) {
            items[count++] = s;
        }
    }

    void remove(Sprite2 s) {
        for (int i = 0; i < count; i++) {
            if (items[i] == s) {
                System.arraycopy(items, i + 1, items, i, count - i - 1);
                items[--count] = null;
                return;
            }
        }
    }
}
