import java.lang.reflect.Field;

/**
 * Steps the single match and league tests share: waiting for a menu state, and the match's hand-back
 * (what Game does at full time or on quit) played by a stand-in screen, so the menus are tested without
 * a match being played.
 */
final class MenuSteps {

    /** Waits until the ConfigScreen shows the state and its board (if any) takes keys again. */
    static void awaitState(final int state) {
        Emulator.Condition shown = new Emulator.Condition() {
            public boolean holds() {
                GameBoard board = (GameBoard) get(Emulator.menus(), "menu");
                return Emulator.screen() == Emulator.menus() && Emulator.menus().state == state
                        && !Emulator.menus().paused && (board == null || !board.animating);
            }
        };
        Emulator.await("menu state " + state, 10000, shown);
        // the state's own board is built in the same frame: past it, wait for its opening to end
        Emulator.sleep(100);
        Emulator.await("menu state " + state, 3000, shown);
    }

    /** Presses the key, then waits for the state. */
    static void step(int key, int state) {
        Emulator.press(key);
        awaitState(state);
    }

    /**
     * On a menu board: back to the top level, to item group there, into its child (-1: the item itself),
     * then fire; waits for the state. Main menu items: 0 single match, 1 league, 2 continue, 3 friendly.
     */
    static void choose(int group, int child, int state) {
        GameBoard board = (GameBoard) get(Emulator.menus(), "menu");
        while (board.currentNode != board.root) {
            Emulator.press(Emulator.LEFT);
        }
        int moves = group - board.root.selected;
        Emulator.press(moves < 0 ? Emulator.UP : Emulator.DOWN, Math.abs(moves));
        if (child >= 0) {
            Emulator.press(Emulator.RIGHT, child + 1);
        }
        step(Emulator.FIRE, state);
    }

    static void set(Object owner, String name, int value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    /** A side's match statistics: goals, all scored by the player at line-up place scorer. */
    static SquadStats stats(int goals, int scorer) {
        SquadStats s = new SquadStats();
        s.goals = goals;
        for (int i = 0; i < goals; i++) {
            s.scorers.addElement(new Integer(scorer));
            s.scorers.addElement(new Integer(10 + 20 * i));
            s.scorers.addElement(Boolean.FALSE);
        }
        return s;
    }

    /**
     * Ends a match as Game.finish does (statistics and result mode into the ConfigScreen, then the state
     * pushed before the match and screen 2 again), on the loop thread, then waits for the state shown.
     */
    static void handBack(int pushedState, SquadStats home, SquadStats away, int resultMode, int shownState) {
        StandIn standIn = new StandIn();
        standIn.home = home;
        standIn.away = away;
        standIn.mode = resultMode;
        standIn.target = pushedState;
        AudioBase.engine.screens[1] = standIn;
        AudioBase.engine.setScreen(1);
        try {
            awaitState(shownState);
        } finally {
            AudioBase.engine.screens[1] = null;
        }
    }

    static final class StandIn extends BaseScreen {
        SquadStats home;
        SquadStats away;
        int mode;
        int target;

        public void resume() {
            super.resume();
            ConfigScreen menus = (ConfigScreen) engine.screens[2];
            menus.homeStats = home;
            menus.awayStats = away;
            menus.resultMode = mode;
            menus.setSelection(target);
            engine.setScreen(2);
        }

        public void update() {
        }

        public void handleElement(Component component, int value) {
        }
    }
}
