import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The images of one match (game.match.roster): the photo id of each player by his match index (iconIds, for
 * BaseScreen.drawImageTo), the two small crests (icons: the HUD and the dialogs) and the two big crests
 * (backgrounds: dialog 1). reload() forgets the match's own images so the next match reads them again.
 */
public final class AssetCache {

    // The key colour behind a crest while it is drawn; it becomes transparent.
    private static final int KEY = 0xFF00FF;

    int[] iconIds = new int[22];
    Image[] icons = new Image[2];
    Image[] backgrounds = new Image[2];

    AssetCache(Tab[] tabs) {
        for (int s = 0; s < 2; s++) {
            Tab tab = tabs[s];
            for (int i = 0; i < tab.count; i++) {
                iconIds[tab.entries[i].index] = tab.entries[i].info.photo;
            }
            icons[s] = crest(tab.team.id, false);
            backgrounds[s] = crest(tab.team.id, true);
        }
    }

    static void reload() {
        AudioBase.freeImages(Game.IMG_PLAYER, Game.IMG_FULL);
    }

    // Draws crest `team` of the big (BoardLayout, DataStore slot 5) or small (StatsFile, slot 4) crest file.
    static Image crest(int team, boolean big) {
        int w = Math.max(1, big ? BaseScreen.boardWidth : BaseScreen.statsWidth);
        int h = Math.max(1, big ? BaseScreen.boardHeight : BaseScreen.statsHeight);
        Image canvas = Image.createImage(w, h);
        Graphics g = canvas.getGraphics();
        g.setColor(KEY);
        g.fillRect(0, 0, w, h);
        if (big) {
            BoardLayout crests = (BoardLayout) DataStore.entries[5];
            if (crests != null) {
                crests.draw(0, 0, 1.0F, team, crests.frames[team], 255, g);
            }
        } else {
            StatsFile crests = (StatsFile) DataStore.entries[4];
            if (crests != null) {
                crests.draw(0, 0, team, 0, g);
            }
        }
        int[] pixels = new int[w * h];
        canvas.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == KEY) {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
