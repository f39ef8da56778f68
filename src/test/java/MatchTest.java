import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6, 7, 9 and 10 with the real match (Game) played from the keys: single match to the result and its
 * statistics with a goal shot by the keys, the pause menu and quit, a league match into the standings, the
 * friendly. Every match shows its intro dialog (the crests), so each one after the first checks a new match.
 */
@Order(6)
class MatchTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, OK = Emulator.LEFT_SOFT, ON = Emulator.RIGHT_SOFT;
    // Game's phases
    static final int INTRO = 0, PLAY = 1, GOAL = 3, PAUSE = 6;

    static int phase(Game g) {
        return MenuSteps.getInt(g, "phase");
    }

    static int dialogId(Game g) {
        return MenuSteps.get(g, "dialog") == null ? -1 : MenuSteps.getInt(g, "dialogId");
    }

    /** From the last pre-match page: the match is built, its intro dialog 1 shows; fire starts play. */
    static Game kickOff(int expectedFrames) {
        Emulator.press(ON);
        Game g = (Game) AudioBase.engine.screens[3];
        Emulator.await("the intro dialog", 10000, () -> Emulator.screen() == g && g.screen != null
                && phase(g) == INTRO && dialogId(g) == 1);
        assertTrue(expectedFrames == 0 || expectedFrames == MenuSteps.getInt(g, "totalFrames"), "the duration");
        Emulator.press(FIRE);
        Emulator.await("the kick-off", 3000, () -> phase(g) != INTRO && dialogId(g) == -1);
        return g;
    }

    /** Shortens the match to 150 more frames (half time and full time in them), then awaits the menus. */
    static void playOut(Game g, int state) {
        MenuSteps.set(g, "totalFrames", MenuSteps.getInt(g, "clock") + 150);
        Emulator.await("the end of the match", 40000, () -> Emulator.screen() == Emulator.menus());
        MenuSteps.awaitState(state);
    }

    static void pause(Game g, int on) {
        Emulator.press(on);
        Emulator.await("the pause menu", 2000, () -> phase(g) == PAUSE && dialogId(g) == 0);
    }

    /**
     * The user's forward gets the ball in front of the goal his side attacks (set up in the pause menu: the
     * defenders and the keeper far off), then fire is held until the power and the aim gauges suit and
     * released, until a shot goes in.
     */
    static void score(Game g, Tab tab) throws Exception {
        int goals = tab.stats.goals, scorers = tab.stats.scorers.size();
        Method gain = Game.class.getDeclaredMethod("gain", Player2.class);
        gain.setAccessible(true);
        for (int shot = 0; tab.stats.goals == goals; shot++) {
            assertTrue(shot < 6, "six shots, no goal");
            pause(g, ON);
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
            gain.invoke(g, p);
            MenuSteps.set(g, "phaseBefore", PLAY);
            Emulator.press(ON);
            Emulator.await("play again", 2000, () -> phase(g) == PLAY);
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
        Emulator.await("the score label", 1000,
                () -> AudioBase.asString(g.screen.labelBytes[tab.side]).equals("" + tab.stats.goals));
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
        Game g = kickOff(5400);
        Tab user = g.tabs[0];
        assertEquals(0, user.control);
        SquadStats home = user.stats, away = g.tabs[1].stats;

        score(g, user);

        playOut(g, 16);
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
        byte[][][] rows = (byte[][][]) MenuSteps.get(menus.renderer, "rows");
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
    void pauseMenuOpensEachDialogResumesAndQuits() {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(0, -1, 5);
        Emulator.press(RIGHT);
        MenuSteps.step(FIRE, 1);
        MenuSteps.choose(1, -1, 12);
        MenuSteps.step(ON, 13);
        Emulator.press(ON);
        Game g = kickOff(0);
        TabInfo team = g.tabs[0].team;
        int formation = team.formation;
        pause(g, OK);
        int[] keys = { FIRE, RIGHT, LEFT, FIRE, DOWN, FIRE, RIGHT, OK, DOWN, FIRE, FIRE, DOWN, FIRE };
        int[] shown = { 2, 3, 2, 0, 0, 4, 5, 0, 0, 6, 0, 0, 7 };
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
            assertEquals(shown[i], dialogId(g), "after key " + i);
        }
        // formation: down and fire take the next one; up and a soft key keep it; up and fire take it back
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals((formation + 1) % 9, team.formation);
        assertEquals(0, dialogId(g));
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
        assertEquals(-1, dialogId(g), "resumed");
        assertNotEquals(PAUSE, phase(g));
        pause(g, ON);
        Emulator.press(UP);
        Emulator.press(FIRE);
        MenuSteps.awaitState(0);
        assertEquals(16, Emulator.menus().previousState, "the quit result (mode 1) goes on to the main menu");
    }

    @Test
    void leagueMatchPlayedToFullTimeEntersTheStandings() throws Exception {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(1, -1, 8);
        MenuSteps.step(ON, 8);
        League league = (League) BaseScreen.gameData.competition;
        int user = BaseScreen.gameData.playerTeamIndex;
        MenuSteps.choose(2, -1, 12);
        MenuSteps.step(ON, 13);
        Emulator.press(ON);
        Game g = kickOff(0);
        Tab mine = g.tabs[BaseScreen.gameData.playingAway];
        assertSame(BaseScreen.gameData.playerTeam, mine.team);
        assertEquals(0, mine.control);
        score(g, mine);
        playOut(g, 14);
        int gf = mine.stats.goals, ga = mine.opponent.stats.goals;
        SquadStats row = league.standings[user];
        assertEquals(1, league.currentMatchday);
        assertTrue(gf >= 1);
        assertEquals(1, row.wins + row.draws + row.losses);
        assertEquals(gf > ga ? 3 : gf == ga ? 1 : 0, row.points);
        assertEquals(gf, row.goalsFor);
        assertEquals(ga, row.goalsAgainst);
        MenuSteps.step(ON, 8);
        MenuSteps.step(OK, 19);
        Emulator.press(DOWN);
        MenuSteps.step(FIRE, 0);
    }

    @Test
    void friendlyIsAPracticeMatchWithoutScoreHudAndComesBack() {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(3, -1, 13);
        Emulator.press(ON);
        Game g = kickOff(0);
        assertEquals(33, g.mode);
        Object[] panels = (Object[]) MenuSteps.get(g.screen, "panels");
        for (int i = 0; i < panels.length; i++) {
            assertNull(panels[i], "HUD panel " + i);
        }
        playOut(g, 0);
        assertNull(g.screen, "the match is put away");
    }
}
