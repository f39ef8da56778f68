import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Steps the menu, league and match tests share: waiting for a menu state, picking on a menu board, and the
 * real match (Game) started, scored and played out.
 */
final class MenuSteps {
    // Game's phases
    static final int INTRO = 0, PLAY = 1, GOAL = 3, PAUSE = 6;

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
        // the state is built in the frame that set it (a league loads its files there): two frames later
        // it is done; then wait for its board's opening to end
        final int frame = AudioBase.ticks;
        Emulator.await("the frames after state " + state, 10000, new Emulator.Condition() {
            public boolean holds() { return AudioBase.ticks > frame + 1; }
        });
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

    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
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

    static int phase(Game g) {
        return getInt(g, "phase");
    }

    static int dialogId(Game g) {
        return get(g, "dialog") == null ? -1 : getInt(g, "dialogId");
    }

    /** From the last pre-match page: the match is built, its intro dialog 1 shows; fire starts play. */
    static Game kickOff(int expectedFrames) {
        Emulator.press(Emulator.RIGHT_SOFT);
        final Game g = (Game) AudioBase.engine.screens[3];
        Emulator.await("the intro dialog", 10000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() == g && g.screen != null && phase(g) == INTRO && dialogId(g) == 1;
            }
        });
        assertTrue(expectedFrames == 0 || expectedFrames == getInt(g, "totalFrames"), "the duration");
        Emulator.press(Emulator.FIRE);
        Emulator.await("the kick-off", 3000, new Emulator.Condition() {
            public boolean holds() { return phase(g) != INTRO && dialogId(g) == -1; }
        });
        return g;
    }

    static void pause(final Game g, int key) {
        Emulator.press(key);
        Emulator.await("the pause menu", 2000, new Emulator.Condition() {
            public boolean holds() { return phase(g) == PAUSE && dialogId(g) == 0; }
        });
    }

    /**
     * Goals through the match's own call, the play paused: each scorer touches the ball last, then
     * goal(attacking, defending) as the ball crosses the line (a scorer of the defending side: an own goal);
     * the pause menu's resume goes on with the goal phase.
     */
    static void goals(Game g, Player2[] scorers, Tab[] attacking) throws Exception {
        pause(g, Emulator.RIGHT_SOFT);
        Method goal = Game.class.getDeclaredMethod("goal", Tab.class, Tab.class);
        goal.setAccessible(true);
        for (int i = 0; i < scorers.length; i++) {
            set(g, "lastTouch", scorers[i]);
            goal.invoke(g, attacking[i], attacking[i].opponent);
        }
        set(g, "phase", PAUSE);
        resumeInto(g, GOAL);
    }

    /** From the pause menu: its resume goes on with the given phase. */
    static void resumeInto(final Game g, final int phase) {
        set(g, "phaseBefore", phase);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("phase " + phase, 2000, new Emulator.Condition() {
            public boolean holds() { return phase(g) == phase && dialogId(g) == -1; }
        });
    }

    /** Ends the match: its time is set to run out at once (half time and full time follow); awaits the menus. */
    static void playOut(Game g, int state) {
        set(g, "totalFrames", getInt(g, "clock") + 1);
        Emulator.await("the end of the match", 40000, new Emulator.Condition() {
            public boolean holds() { return Emulator.screen() == Emulator.menus(); }
        });
        awaitState(state);
    }
}
