import javax.microedition.lcdui.Graphics;

/**
 * One of the 22 players on the pitch. team is his side, info his squad entry (LabelSource), index his place
 * in the match (0-10 home, 11-21 away: roster.iconIds), slot his place in the formation and the squad
 * (0 is the keeper).
 */
public final class Player2 extends Sprite2 {

    Tab team;
    LabelSource info;
    int index;
    int slot;
    boolean active = true;
    PlayerStore record;
    float vx;
    float vy;
    // Facing, a unit vector: passes of the user go this way, the ball is carried in front.
    float fx;
    float fy;
    // Formation place for the current half, on the world pitch.
    float homeX;
    float homeY;
    float speed;
    // Frames before the player may touch the ball again / decide again / (keeper) hold it.
    int cooldown;
    int wait;
    int hold;

    Player2(Tab team, int slot) {
        this.team = team;
        this.slot = slot;
        info = team.team.players[slot];
        index = team.side * 11 + slot;
        imageId = (slot == 0 ? Game.IMG_KEEPER : Game.IMG_PLAYER) + team.side;
        anchor = Graphics.BOTTOM | Graphics.HCENTER;
        record = PlayerStore.add();
        fy = team.up ? -1F : 1F;
    }
}
