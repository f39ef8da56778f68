/*
 * Keeps the scene's sprites and layers and sets up 3D rendering for them. The constructor needs
 * Sprite2.spritePool and AudioBase's Graphics3D to be set already. It fits the viewport to the
 * view rectangle, stores that rectangle's centre in GameGlobals and registers itself as
 * GameGlobals.entityList; reset clears both of these again, along with the pool.
 */
import java.util.Vector;

public final class EntityList extends AudioBase {

    // Clears the shared static references to the entity list and sprite pool
    public static void reset(){
        GameGlobals.sprites = null;
        currentEffect = null;
        GameGlobals.entityList = null;
        PlayerStore.reset();
        Sprite2.spritePool = null;
    }

    int spriteCount;
    private int capacity;
    Sprite2[] sprites;
    Vector freeSprites;
    int sortMark;
    Envelope[] effects;
    public static Envelope currentEffect;
    Sprite2 focusSprite;
    Vector frontLayers;
    Vector backLayers;
    // Sort buffer used by quickSort
    Sprite2[] sortBuffer;

    public EntityList(){
        freeSprites = Sprite2.spritePool;
        sortBuffer = new Sprite2[Sprite2.spritePool.capacity()];
        graphics3D.setViewport(viewX, viewY, viewW, viewH);
        GameGlobals.centerX = viewX + viewW / 2.0f;
        GameGlobals.centerY = viewY + viewH / 2.0f;
        // Fixed at 30; addSprite returns false when the array is full instead of growing it.
        capacity = 30;
        spriteCount = 0;
        sprites = new Sprite2[capacity];
        sortMark = 0;
        effects = new Envelope[1];
        GameGlobals.entityList = this;
        frontLayers = new Vector();
        backLayers = new Vector();
    }

    public final boolean addSprite(Sprite2 s){
        if(spriteCount < capacity){
            sprites[spriteCount++] = s;
            return true;
        }
        return false;
    }

    /**
     * Removal shifts later sprites left, keeping their order, and releases the sprite. A sprite
     * not in the list is left untouched and the method returns false.
     */
    public final boolean removeSprite(Sprite2 s){
        int idx;
        for(idx = 0; idx < spriteCount; idx++){
            if(sprites[idx] == s) break;
        }
        if(idx < spriteCount){
            spriteCount--;
            int remaining;
            if((remaining = spriteCount - idx) > 0){
                System.arraycopy(sprites, idx + 1, sprites, idx, remaining);
            }
            s.release();
            return true;
        }
        return false;
    }

    public final void addFrontLayer(Entity e){
        frontLayers.addElement(e);
    }

    public final void addBackLayer(Entity e){
        backLayers.addElement(e);
    }

    /**
     * Front layers come first in one shared index space: with 3 front layers, index 4 is back
     * layer 1.
     */
    public final Entity getLayer(int idx){
        if(idx >= frontLayers.size()){
            return (Entity)backLayers.elementAt(idx - frontLayers.size());
        }else{
            return (Entity)frontLayers.elementAt(idx);
        }
    }

    public static void bindViewport(){
        graphics.setClip(viewX, viewY, viewW, viewH);
        // Binds without a depth buffer; M3G needs a releaseTarget before the next bind.
        graphics3D.bindTarget(graphics, false, 16);
    }

    /**
     * Sorts sortBuffer[lo..hi], both ends inclusive, ascending by sortKey, partitioning around the
     * middle element. lo and hi must both index filled slots.
     */
    final void quickSort(int lo, int hi){
        int i = lo;
        int j = hi;
        float pivot = sortBuffer[(lo + hi) >> 1].sortKey;
        do{
            while(sortBuffer[i].sortKey < pivot) i++;
            while(sortBuffer[j].sortKey > pivot) j--;
            if(i <= j){
                Sprite2 tmp = sortBuffer[i];
                sortBuffer[i] = sortBuffer[j];
                sortBuffer[j] = tmp;
                i++; j--;
            }
        }while(i <= j);
        if(lo < j) quickSort(lo, j);
        if(i < hi) quickSort(i, hi);
    }
}
