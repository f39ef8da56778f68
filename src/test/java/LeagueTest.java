/*
 * Drives league play end to end in the emulator: menu states are reached through MenuSteps, real
 * matches are played with the user's side steered by keys, and the tests then read League
 * standings, player goal tallies and saved state straight from BaseScreen.gameData. Each test
 * starts from the main menu and ends back there, so tests can run one after another on the single
 * emulator. The last test skips the menus and builds a GameData directly, to check only the
 * schedule.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Job 7 (league: states 8-11, 14, 18-20) and job 8 (Continue) with the real match, and the rules they rest on. */
@Order(5)
class LeagueTest {
    /**
     * OK is the left soft key and ON the right one.
     */
    static final int FIRE = Emulator.FIRE, DOWN = Emulator.DOWN, OK = Emulator.LEFT_SOFT, ON = Emulator.RIGHT_SOFT;

    static League league() {
        // Read again on each call, because Continue replaces the League object.
        return (League) BaseScreen.gameData.competition;
    }

    /**
     * From the hub: Play match, the settings, both pre-match pages, the match with the user's side (the
     * keys steer it): its forward scores the goals, then (if asked) a defender of his an own goal; full time.
     */
    static void playMatch(int goals, boolean ownGoal) throws Exception {
        MenuSteps.choose(2, -1, 12);
        MenuSteps.step(ON, 13);
        Emulator.press(ON);
        Game g = MenuSteps.kickOff(0);
        Tab mine = g.tabs[BaseScreen.gameData.playingAway];
        assertSame(BaseScreen.gameData.playerTeam, mine.team);
        assertEquals(0, mine.control);
        // One event per goal plus the own goal; for goals 1 with ownGoal, scorers[0] is forward 9
        // scoring for the user's side and scorers[1] is defender 4 put in the opponent's attacking
        // slot, which makes it an own goal.
        int n = goals + (ownGoal ? 1 : 0);
        Player2[] scorers = new Player2[n];
        Tab[] attacking = new Tab[n];
        for (int i = 0; i < n; i++) {
            // Entry 9 is a forward and entry 4 a defender in line-up order.
            scorers[i] = mine.entries[i < goals ? 9 : 4];
            attacking[i] = i < goals ? mine : mine.opponent;
        }
        MenuSteps.goals(g, scorers, attacking);
        MenuSteps.playOut(g, 14);
    }

    @Test
    void matchdayIsRecordedThenSavedAndContinued() throws Exception {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(1, -1, 8);
        assertEquals(1, MenuSteps.getInt(Emulator.menus(), "leagueStep"), "the new league's intro");
        MenuSteps.step(ON, 8);
        MenuSteps.choose(0, 0, 9);
        MenuSteps.step(FIRE, 9);
        assertEquals(1, MenuSteps.getInt(Emulator.menus(), "scheduleView"), "the fixtures of matchday 1");
        MenuSteps.step(OK, 9);
        MenuSteps.step(OK, 8);
        MenuSteps.choose(0, 1, 10);
        MenuSteps.step(OK, 8);

        // a friendly from the hub: its pre-match pages, the match, then back to the hub with nothing recorded
        League league = league();
        // A friendly from the hub, played to the end; it must leave the matchday and the points
        // untouched.
        MenuSteps.choose(1, 2, 13);
        Emulator.press(ON);
        MenuSteps.playOut(MenuSteps.kickOff(0), 8);
        assertEquals(0, league.currentMatchday);
        assertEquals(0, league.standings[0].points);

        // the user's forward scores, then a defender of his scores an own goal: a draw
        GameData data = BaseScreen.gameData;
        int user = data.playerTeamIndex;
        int rival = league.opponent;
        // Forward's goal plus own goal: a 1-1 draw, one point each.
        playMatch(1, true);
        assertEquals(1, league.currentMatchday);
        SquadStats mine = league.standings[user];
        assertEquals(1, mine.points);
        assertEquals(1, mine.draws);
        assertEquals(1, mine.goalsFor);
        assertEquals(1, mine.goalsAgainst);
        assertEquals(1, league.standings[rival].draws);
        // entries[9] takes its squad entry from players[9], so the goal lands on that player's
        // tally.
        assertEquals(1, data.playerTeam.players[9].goals);
        assertEquals(0, data.playerTeam.players[4].goals + data.teams[rival].players[4].goals,
                "an own goal counts for nobody");
        // One result for every club shows the other matches of the day were played too.
        for (int i = 0; i < data.teamCount; i++) {
            SquadStats s = league.standings[i];
            assertEquals(1, s.wins + s.draws + s.losses, "every club played matchday 1");
        }
        Emulator.press(DOWN);
        MenuSteps.step(FIRE, 11);
        MenuSteps.step(OK, 14);
        MenuSteps.step(ON, 8);

        // save, then Continue brings the season back where it was
        data.playerTeam.swapPlayers(1, 2);
        LabelSource second = data.playerTeam.players[1];
        MenuSteps.step(OK, 19);
        MenuSteps.step(FIRE, 0);
        MenuSteps.choose(2, -1, 8);
        assertEquals(4, MenuSteps.getInt(Emulator.menus(), "leagueStep"), "the welcome back page");
        // Continue loads the saved season into a new League object.
        assertNotSame(league, league());
        assertEquals(1, league().currentMatchday);
        assertEquals(1, league().standings[user].points);
        assertEquals(mine.rank, league().standings[user].rank);
        assertEquals(second.nameId, BaseScreen.gameData.playerTeam.players[1].nameId);
        MenuSteps.step(ON, 8);
        MenuSteps.step(OK, 19);
        Emulator.press(DOWN);
        MenuSteps.step(FIRE, 0);
    }

    @Test
    void lastMatchdayEndsWithSeasonSummaryStandingsAndSquad() throws Exception {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(1, -1, 8);
        // Jumping to the last matchday before the match makes this match end the season.
        league().currentMatchday = league().matchdayCount - 1;
        MenuSteps.step(ON, 8);
        // Eleven goals, all by forward 9, none conceded.
        playMatch(11, false);
        MenuSteps.step(ON, 18);
        SquadStats mine = league().standings[BaseScreen.gameData.playerTeamIndex];
        assertEquals(1, mine.wins);
        assertEquals(0, mine.rank, "an 11-0 win on an empty table (the others score 10 at most) leads it");
        assertEquals(0, MenuSteps.getInt(Emulator.menus(), "summaryStep"));
        MenuSteps.step(ON, 18);
        MenuSteps.step(FIRE, 10);
        MenuSteps.step(OK, 18);
        Emulator.press(DOWN);
        MenuSteps.step(FIRE, 20);
        MenuSteps.step(OK, 18);
        MenuSteps.step(ON, 0);
    }

    @Test
    void scheduleHasEveryPairOnceEachWayAndOneMatchAClubADay() throws Exception {
        Emulator.toMainMenu();
        GameData data = new GameData();
        data.load("_clubs.bin", "en_RMF2010_INDIVIDUAL");
        data.setPlayerTeam(0);
        data.loadCompetition("1d_league.bin", "en_RMF2010_1D_LEAGUE");
        League league = (League) data.competition;
        int n = league.standings.length;
        assertEquals(2 * (n - 1), league.matchdayCount);
        int[][] met = new int[n][n];
        for (int day = 0; day < league.matchdayCount; day++) {
            boolean[] plays = new boolean[n];
            for (int i = 0; i < league.matchesPerDay; i++) {
                byte[] f = league.schedule[day][i];
                // f[0] is the home club and f[1] the away club.
                assertFalse(plays[f[0]] || plays[f[1]] || f[0] == f[1], "day " + day);
                plays[f[0]] = plays[f[1]] = true;
                met[f[0]][f[1]]++;
            }
        }
        for (int a = 0; a < n; a++) {
            for (int b = 0; b < n; b++) {
                assertEquals(a == b ? 0 : 1, met[a][b], a + " at home to " + b);
            }
        }
    }
}
