import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A thing drawn on the pitch: world position (x, y) with y growing down the screen, height z above the
 * ground. The layers (Entity) hold sprites; the match sorts layer 0 by sortKey (the y on the ground).
 */
public class Sprite2 extends AudioBase {

    // Free sprites, filled by SpriteCache.init and nulled by EntityList.reset.
    static Vector spritePool;

    float x;
    float y;
    float z;
    float sortKey;
    int imageId = -1;
    // Graphics anchor of the image: BOTTOM|HCENTER (feet on the point) or VCENTER|HCENTER.
    int anchor = Graphics.BOTTOM | Graphics.HCENTER;
    boolean visible = true;
    boolean pooled;

    // Takes a sprite from the pool (or makes one when it is empty) showing image imageId.
    static Sprite2 obtain(int imageId, int anchor) {
        Sprite2 s;
        if (spritePool != null && !spritePool.isEmpty()) {
            s = (Sprite2) spritePool.lastElement();
            spritePool.removeElementAt(spritePool.size() - 1);
        } else {
            s = new Sprite2();
            s.pooled = true;
        }
        s.imageId = imageId;
        s.anchor = anchor;
        s.x = s.y = s.z = 0F;
        s.visible = true;
        return s;
    }

    // Once a frame, for the sprites in EntityList's own list.
    void update() {
    }

    void draw(Graphics g, MenuData view) {
        if (imageId >= 0) {
            g.drawImage(image(imageId), viewX + (int) (x - view.originX), viewY + (int) (y - z - view.originY),
                    anchor);
        }
    }

    // Gives a pool-born sprite back to the pool; other sprites (the aim marker) are simply dropped.
    void release() {
        if (pooled && spritePool != null && spritePool.size() < spritePool.capacity()
                && !spritePool.contains(this)) {
            spritePool.addElement(this);
        }
    }
}
