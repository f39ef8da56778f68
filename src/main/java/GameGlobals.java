/**
 * The match's shared state. Statics: the moving bodies (22 players, then the ball), the EntityList and the
 * centre of its view (EntityList sets them, EntityList.reset() clears them). An instance is game.match: the
 * player whose photo the HUD shows and the match's roster of images.
 */
public final class GameGlobals {

    static Sprite2[] sprites;
    static EntityList entityList;
    static float centerX;
    static float centerY;

    Player2 highlightedPlayer;
    AssetCache roster;
}
