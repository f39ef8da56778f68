import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6, 9 and 10 with the real match (Game) played from the keys: the single match menus into the match,
 * its pause menu and quit; a single match to the result and its statistics with a goal shot by the keys;
 * the friendly, with the match music (job 13). Every match shows its intro dialog (the crests), so each
 * one after the first checks a new match.
 */
@Order(6)
class MatchTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, OK = Emulator.LEFT_SOFT, ON = Emulator.RIGHT_SOFT;

    /** In the pause menu: the player gets the ball (the match's own call), then play resumes. */
    static void resumeWithBall(Game g, Player2 p) throws Exception {
        Method gain = Game.class.getDeclaredMethod("gain", Player2.class);
        gain.setAccessible(true);
        gain.invoke(g, p);
        MenuSteps.resumeInto(g, MenuSteps.PLAY);
    }

    /**
     * The user's forward gets the ball in front of the goal his side attacks (set up in the pause menu: the
     * defenders and the keeper far off), then fire is held until the power and the aim gauges suit and
     * released, until a shot goes in.
     */
    static void score(final Game g, final Tab tab) throws Exception {
        int goals = tab.stats.goals, scorers = tab.stats.scorers.size();
        for (int shot = 0; tab.stats.goals == goals; shot++) {
            assertTrue(shot < 6, "six shots, no goal");
            MenuSteps.pause(g, ON);
            float dir = tab.up ? -1F : 1F;
            Player2 p = tab.entries[9];
            p.x = 0F;
            p.y = dir * (Game.PL - 50);
            p.fx = 0F;
            p.fy = dir;
            p.vx = p.vy = 0F;
            for (int i = 0; i < 11; i++) {
                Player2 q = tab.opponent.entries[i];
                q.x = i == 0 ? Game.PW - 10 : -100F + 20 * i;
                q.y = i == 0 ? dir * (Game.PL - 110) : -dir * 40F;
            }
            resumeWithBall(g, p);
            Emulator.down(FIRE);
            long end = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < end && !(Boolean.TRUE.equals(MenuSteps.get(g, "charging"))
                    && g.screen.pulsePos > 35 && g.screen.pulsePos < 70 && g.screen.effect != null
                    && Math.abs(g.screen.effect.value) < 8)) {
                Emulator.sleep(10);
            }
            Emulator.up(FIRE);
            end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end && tab.stats.goals == goals) {
                Emulator.sleep(20);
            }
        }
        assertEquals(scorers + 3, tab.stats.scorers.size(), "one goal");
        assertEquals(Integer.valueOf(9), tab.stats.scorers.elementAt(scorers));
        assertEquals(Boolean.FALSE, tab.stats.scorers.elementAt(scorers + 2));
        Emulator.await("the score label", 1000, new Emulator.Condition() {
            public boolean holds() { return AudioBase.asString(g.screen.labelBytes[tab.side]).equals("" + tab.stats.goals); }
        });
        assertTrue(tab.stats.shotsOnTarget >= 1);
    }

    @Test
    void singleMatchWithAGoalByTheKeysEndsInResultAndStatistics() throws Exception {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(0, -1, 5);
        MenuSteps.step(FIRE, 1);
        MenuSteps.choose(1, -1, 12);
        int duration = MenuSteps.getInt(Emulator.menus(), "durationSetting");
        Emulator.press(LEFT, 2);
        MenuSteps.step(ON, 13);
        Emulator.press(ON);
        Game g = MenuSteps.kickOff(5400);
        Tab user = g.tabs[0];
        assertEquals(0, user.control);
        SquadStats home = user.stats, away = g.tabs[1].stats;

        score(g, user);

        MenuSteps.playOut(g, 16);
        ConfigScreen menus = Emulator.menus();
        assertEquals(0, menus.resultMode);
        assertSame(home, menus.homeStats);
        assertSame(away, menus.awayStats);
        assertEquals(100, home.possession + away.possession);
        SquadStats[] sides = { home, away };
        for (int s = 0; s < 2; s++) {
            assertEquals(sides[s].scorers.size() / 3, sides[s].goals, "side " + s);
            assertTrue(sides[s].shotsOnTarget <= sides[s].shots, "side " + s);
        }

        // the statistics table shows the same numbers
        MenuSteps.step(FIRE, 15);
        byte[][][] rows = (byte[][][]) MenuSteps.get(menus.table, "rows");
        int scorerRows = Math.min(Math.max(home.scorers.size(), away.scorers.size()) / 3, 10);
        for (int s = 0; s < 2; s++) {
            SquadStats st = sides[s];
            assertEquals("" + st.goals, AudioBase.asString(rows[1][s + 1]));
            for (int r = 0; r < scorerRows; r++) {
                assertEquals(r < st.goals, rows[2 + r][s + 1] != null, "scorer row " + r);
            }
            assertEquals(st.possession + "%", AudioBase.asString(rows[scorerRows + 2][s + 1]));
            assertEquals("" + st.shots, AudioBase.asString(rows[scorerRows + 3][s + 1]));
            assertEquals("" + st.shotsOnTarget, AudioBase.asString(rows[scorerRows + 4][s + 1]));
            assertEquals("" + st.saves, AudioBase.asString(rows[scorerRows + 10][s + 1]));
        }
        MenuSteps.step(OK, 16);
        MenuSteps.step(ON, 0);
        MenuSteps.set(menus, "durationSetting", duration);
    }

    @Test
    void singleMatchMenusReachTheMatchWhosePauseMenuOpensEachDialogAndQuits() {
        Emulator.toMainMenu();
        ConfigScreen menus = Emulator.menus();
        MenuSteps.awaitState(0);
        MenuSteps.choose(0, -1, 5);
        Emulator.press(RIGHT);
        Emulator.await("the description of club 2", 3000, new Emulator.Condition() {
            public boolean holds() {
                return descriptionShown().equals(AudioBase.asString(BaseScreen.gameData.teams[2].description));
            }
        });
        MenuSteps.step(FIRE, 1);
        TabInfo team = BaseScreen.gameData.playerTeam;
        assertSame(BaseScreen.gameData.teams[0], team);

        // line-up: the keeper may not swap with a defender, a defender may swap with a forward
        MenuSteps.choose(0, 0, 6);
        LabelSource keeper = team.players[0], defender = team.players[1], forward = team.players[10];
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertSame(keeper, team.players[0]);
        assertEquals(0, menus.selectedSlot, "the keeper stays marked");
        Emulator.press(UP);
        Emulator.press(FIRE);
        assertEquals(-1, menus.selectedSlot, "picking the marked player again unmarks him");
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.press(DOWN, 9);
        Emulator.press(FIRE);
        assertSame(forward, team.players[1]);
        assertSame(defender, team.players[10]);
        assertEquals(-1, menus.selectedSlot);
        MenuSteps.step(ON, 1);

        // formation: moving through the list changes the previewed formation, fire keeps it
        int formation = (team.formation + 1) % 9;
        MenuSteps.choose(0, 1, 7);
        Emulator.press(DOWN);
        assertEquals(formation, team.formation);
        MenuSteps.step(FIRE, 1);

        // match settings: duration, conditions and difficulty, then both pre-match pages
        MenuSteps.choose(1, -1, 12);
        int duration = MenuSteps.getInt(menus, "durationSetting");
        int conditions = menus.conditionSetting;
        Emulator.press(RIGHT);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        MenuSteps.step(ON, 13);
        assertEquals(conditions + 1, menus.conditionSetting);
        assertEquals(1, MenuSteps.getInt(menus, "difficulty"));
        assertEquals(0, MenuSteps.getInt(menus, "introPage"));
        Emulator.press(ON);
        assertEquals(1, MenuSteps.getInt(menus, "introPage"));

        // the match takes the opponent, the line-up and the duration
        Game g = MenuSteps.kickOff(((int[]) MenuSteps.get(menus, "durations"))[duration + 1] * 1800);
        MenuSteps.set(menus, "durationSetting", duration);
        menus.conditionSetting = conditions;
        assertSame(BaseScreen.gameData.teams[2], g.tabs[1].team);
        assertSame(forward, g.tabs[0].entries[1].info);

        MenuSteps.pause(g, OK);
        int[] keys = { FIRE, RIGHT, LEFT, FIRE, DOWN, FIRE, RIGHT, OK, DOWN, FIRE, FIRE, DOWN, FIRE };
        int[] shown = { 2, 3, 2, 0, 0, 4, 5, 0, 0, 6, 0, 0, 7 };
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
            assertEquals(shown[i], MenuSteps.dialogId(g), "after key " + i);
        }
        // formation: down and fire take the next one; up and a soft key keep it; up and fire take it back
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals((formation + 1) % 9, team.formation);
        assertEquals(0, MenuSteps.dialogId(g));
        Emulator.press(FIRE);
        Emulator.press(UP);
        Emulator.press(ON);
        assertEquals((formation + 1) % 9, team.formation);
        Emulator.press(FIRE);
        Emulator.press(UP);
        Emulator.press(FIRE);
        assertEquals(formation, team.formation);

        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(-1, MenuSteps.dialogId(g), "resumed");
        assertNotEquals(MenuSteps.PAUSE, MenuSteps.phase(g));
        MenuSteps.pause(g, ON);
        Emulator.press(UP);
        Emulator.press(FIRE);
        MenuSteps.awaitState(0);
        assertEquals(16, Emulator.menus().previousState, "the quit result (mode 1) goes on to the main menu");
    }

    @Test
    void friendlyIsAPracticeMatchWithoutScoreHudWithItsMusicAndComesBack() throws Exception {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        // the control scheme set in Options: Advanced
        int controls = Emulator.menus().controlSetting;
        Emulator.menus().controlSetting = 1;
        MenuSteps.choose(3, -1, 13);
        assertEquals(27, Emulator.menus().previousState);
        Emulator.press(ON);
        LifecycleTest.Recorder music = LifecycleTest.record(2);
        try {
            Game g = MenuSteps.kickOff(0);
            assertEquals(33, g.mode);
            assertEquals(1, MenuSteps.getInt(g, "scheme"), "the friendly plays the scheme set in Options");
            Object[] panels = (Object[]) MenuSteps.get(g.screen, "panels");
            for (int i = 0; i < panels.length; i++) {
                assertNull(panels[i], "HUD panel " + i);
            }
            // the match music starts at the volume set in the options
            Vector calls = music.calls;
            assertEquals("level " + (MenuSteps.getInt(Emulator.menus(), "volumeSetting") + 1) * 10,
                    calls.elementAt(calls.indexOf("start") - 1));

            // the computer's forward gets the ball deep in his own half; with no key pressed, the user's
            // player nearest the ball runs at him
            MenuSteps.pause(g, ON);
            Player2 forward = g.tabs[1].entries[9];
            forward.x = 0F;
            forward.y = g.tabs[1].up ? 150F : -150F;
            resumeWithBall(g, forward);
            Method chaser = Game.class.getDeclaredMethod("chaser", Tab.class);
            chaser.setAccessible(true);
            assertNotNull(chaser.invoke(g, g.tabs[0]), "a user's player runs at the ball");
            MenuSteps.playOut(g, 0);
            assertNull(g.screen, "the match is put away");
            assertEquals(1, DisplayConfig.soundManager.currentTrack, "the menu music again");
        } finally {
            Emulator.menus().controlSetting = controls;
            LifecycleTest.release(2);
        }
    }

    /** The text of the club description box beside the opponent list, its lines joined again. */
    static String descriptionShown() {
        Vector widgets = (Vector) MenuSteps.get(Emulator.menus(), "pendingWidgets");
        byte[][] lines = (byte[][]) ((Listener) widgets.elementAt(0)).items[1];
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(AudioBase.asString(lines[i]));
        }
        return text.toString();
    }
}
