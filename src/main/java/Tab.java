/**
 * One side of the match: the club (team, a TabInfo), its eleven on the pitch (entries, count), its match
 * statistics (stats), home 0 or away 1 (side), the other side (opponent), who steers it (control: 0 the user,
 * 1 the computer) and the way it attacks (up: toward the top of the screen).
 * Tab.game is the running match; fillLayout gives the places of the nine formations.
 */
public final class Tab {

    static Game game;

    // Defenders, midfielders, forwards of formations 0-8 (4-3-3, 4-5-1, 3-4-3, 3-5-2, 5-4-1, 5-2-3, 4-2-4,
    // 5-3-2, 4-4-2: the order of the formation menu and TabInfo.formation).
    private static final byte[][] LINES = {{4, 3, 3}, {4, 5, 1}, {3, 4, 3}, {3, 5, 2}, {5, 4, 1}, {5, 2, 3},
            {4, 2, 4}, {5, 3, 2}, {4, 4, 2}};
    // Places of the eleven per formation, x then y, attacking up over the whole pitch: x -70..70, keeper at
    // y 100, defenders 60, midfield 10, forwards -45.
    private static short[][] places;

    TabInfo team;
    Player2[] entries = new Player2[11];
    int count = 11;
    SquadStats stats;
    int side;
    Tab opponent;
    int control;
    boolean up;

    Tab(TabInfo team, int side, int control) {
        this.team = team;
        this.side = side;
        this.control = control;
        up = side == 0;
        stats = new SquadStats();
    }

    static void init() {
        game = null;
        places = new short[LINES.length][22];
        for (int f = 0; f < LINES.length; f++) {
            short[] p = places[f];
            p[1] = 100;
            int k = 2;
            for (int line = 0; line < 3; line++) {
                int n = LINES[f][line];
                for (int i = 0; i < n; i++) {
                    p[k++] = (short) (-70 + 140 * (2 * i + 1) / (2 * n));
                    p[k++] = (short) (line == 0 ? 60 : line == 1 ? 10 : -45);
                }
            }
        }
    }

    /**
     * Writes x, y of the first count places of a formation into out, around the pitch's centre, times scale.
     * mode bit 1: attacking up (else turned round); bit 0: spread over the whole pitch (else the kick-off
     * places in the own half, y 12..100). The line-up preview uses mode 3.
     */
    static void fillLayout(int count, int formation, int mode, short[] out, float scale) {
        if (places == null) {
            init();
        }
        short[] p = places[formation];
        for (int i = 0; i < count && i < 11; i++) {
            float x = p[i + i];
            float y = p[i + i + 1];
            if ((mode & 1) == 0) {
                y = 12F + (y + 45F) * 88F / 145F;
            }
            if ((mode & 2) == 0) {
                x = -x;
                y = -y;
            }
            out[i + i] = (short) (x * scale);
            out[i + i + 1] = (short) (y * scale);
        }
    }

    // Sets every player's formation place for the half (after a formation change or the change of ends).
    void setPlaces() {
        short[] out = new short[22];
        fillLayout(11, team.formation, up ? 3 : 1, out, Game.SCALE);
        for (int i = 0; i < 11; i++) {
            entries[i].homeX = out[i + i];
            entries[i].homeY = out[i + i + 1];
        }
    }

    // Puts the players on their kick-off places.
    void placeKickoff() {
        short[] out = new short[22];
        fillLayout(11, team.formation, up ? 2 : 0, out, Game.SCALE);
        for (int i = 0; i < 11; i++) {
            Player2 p = entries[i];
            p.x = out[i + i];
            p.y = out[i + i + 1];
            p.vx = p.vy = 0F;
            p.fx = 0F;
            p.fy = up ? -1F : 1F;
        }
    }
}
