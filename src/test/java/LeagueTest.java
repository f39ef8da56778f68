import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;


import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Job 7 (league: states 8-11, 14, 18-20) and job 8 (Continue), and the rules they rest on. */
@Order(5)
class LeagueTest {
    static final int FIRE = Emulator.FIRE, DOWN = Emulator.DOWN, OK = Emulator.LEFT_SOFT, ON = Emulator.RIGHT_SOFT;

    static League league() {
        return (League) BaseScreen.gameData.competition;
    }

    /** From the hub: Play match, the settings, both pre-match pages, then the match hands back the score. */
    static void playMatch(int userGoals, int rivalGoals) {
        MenuSteps.choose(2, -1, 12);
        MenuSteps.step(ON, 13);
        Emulator.press(ON);
        boolean away = BaseScreen.gameData.playingAway != 0;
        MenuSteps.handBack(14, MenuSteps.stats(away ? rivalGoals : userGoals, 9),
                MenuSteps.stats(away ? userGoals : rivalGoals, 9), 0, 14);
    }

    @Test
    void matchdayIsRecordedThenSavedAndContinued() {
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

        // a friendly from the hub: its pre-match pages, then back to the hub with nothing recorded
        League league = league();
        MenuSteps.choose(1, 2, 13);
        Emulator.press(ON);
        MenuSteps.handBack(8, MenuSteps.stats(4, 9), MenuSteps.stats(0, 0), 0, 8);
        assertEquals(0, league.currentMatchday);
        assertEquals(0, league.standings[0].points);

        GameData data = BaseScreen.gameData;
        int user = data.playerTeamIndex;
        int rival = league.opponent;
        playMatch(2, 1);
        assertEquals(1, league.currentMatchday);
        SquadStats mine = league.standings[user];
        assertEquals(3, mine.points);
        assertEquals(1, mine.wins);
        assertEquals(2, mine.goalsFor);
        assertEquals(1, mine.goalsAgainst);
        assertEquals(1, league.standings[rival].losses);
        assertEquals(2, data.playerTeam.players[9].goals);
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
        assertNotSame(league, league());
        assertEquals(1, league().currentMatchday);
        assertEquals(3, league().standings[user].points);
        assertEquals(mine.rank, league().standings[user].rank);
        assertEquals(second.nameId, BaseScreen.gameData.playerTeam.players[1].nameId);
        MenuSteps.step(ON, 8);
        MenuSteps.step(OK, 19);
        Emulator.press(DOWN);
        MenuSteps.step(FIRE, 0);
    }

    @Test
    void lastMatchdayEndsWithSeasonSummaryStandingsAndSquad() {
        Emulator.toMainMenu();
        MenuSteps.awaitState(0);
        MenuSteps.choose(1, -1, 8);
        league().currentMatchday = league().matchdayCount - 1;
        MenuSteps.step(ON, 8);
        playMatch(20, 0);
        MenuSteps.step(ON, 18);
        SquadStats mine = league().standings[BaseScreen.gameData.playerTeamIndex];
        assertEquals(0, mine.rank, "a 20-0 win on an empty table leads it");
        assertEquals(0, MenuSteps.getInt(Emulator.menus(), "summaryStep"));
        MenuSteps.step(ON, 18);
        MenuSteps.step(FIRE, 10);
        MenuSteps.step(OK, 18);
        Emulator.press(DOWN);
        MenuSteps.step(FIRE, 20);
        MenuSteps.step(OK, 18);
        MenuSteps.step(ON, 0);
    }

    static GameData newSeason() throws Exception {
        GameData data = new GameData();
        data.load("_clubs.bin", "en_RMF2010_INDIVIDUAL");
        data.setPlayerTeam(0);
        data.loadCompetition("1d_league.bin", "en_RMF2010_1D_LEAGUE");
        return data;
    }

    @Test
    void scheduleHasEveryPairOnceEachWayAndOneMatchAClubADay() throws Exception {
        Emulator.toMainMenu();
        League league = (League) newSeason().competition;
        int n = league.standings.length;
        assertEquals(2 * (n - 1), league.matchdayCount);
        int[][] met = new int[n][n];
        for (int day = 0; day < league.matchdayCount; day++) {
            boolean[] plays = new boolean[n];
            for (int i = 0; i < league.matchesPerDay; i++) {
                byte[] f = league.schedule[day][i];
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

    @Test
    void recordResultFillsTheTableRanksAndScorers() throws Exception {
        Emulator.toMainMenu();
        GameData data = newSeason();
        League league = (League) data.competition;
        byte[] fixture = league.schedule[0][league.matchIndex(0, (byte) 0)];
        SquadStats home = MenuSteps.stats(2, 10);
        home.goals = 3;
        home.scorers.addElement(new Integer(4));
        home.scorers.addElement(new Integer(80));
        home.scorers.addElement(Boolean.TRUE);
        league.recordResult(home, MenuSteps.stats(3, 9));
        assertEquals(0, league.currentMatchday, "the caller moves the matchday on");
        SquadStats h = league.standings[fixture[0]];
        SquadStats a = league.standings[fixture[1]];
        assertEquals(1, h.draws);
        assertEquals(1, a.draws);
        assertEquals(1, h.points);
        assertEquals(3, h.goalsFor);
        assertEquals(3, a.goalsAgainst);
        assertEquals(2, data.teams[fixture[0]].players[10].goals, "an own goal counts for nobody");
        assertEquals(0, data.teams[fixture[0]].players[4].goals);
        assertEquals(3, data.teams[fixture[1]].players[9].goals);
        byte[][] row = league.resultsTable()[league.matchIndex(0, (byte) 0)];
        assertEquals("3", AudioBase.asString(row[1]));
        assertEquals("3", AudioBase.asString(row[2]));
        int goals = 0;
        boolean[] ranks = new boolean[data.teamCount];
        for (int i = 0; i < data.teamCount; i++) {
            SquadStats s = league.standings[i];
            goals += s.goalsFor - s.goalsAgainst;
            ranks[s.rank] = true;
            for (int j = 0; j < data.teamCount; j++) {
                SquadStats t = league.standings[j];
                if (t.rank == s.rank + 1) {
                    assertTrue(s.points > t.points || s.points == t.points
                            && s.goalsFor - s.goalsAgainst >= t.goalsFor - t.goalsAgainst, "rank " + s.rank);
                }
            }
        }
        assertEquals(0, goals);
        for (int i = 0; i < ranks.length; i++) {
            assertTrue(ranks[i], "place " + i);
        }
    }

    @Test
    void saveAndLoadRestoreMatchdayStandingsLineUpAndFormation() throws Exception {
        Emulator.toMainMenu();
        GameData data = newSeason();
        League league = (League) data.competition;
        league.recordResult(MenuSteps.stats(1, 9), MenuSteps.stats(2, 9));
        league.currentMatchday = 1;
        data.playerTeam.swapPlayers(2, 13);
        data.playerTeam.formation = 5;
        data.playingAway = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.save(new DataOutputStream(bytes));

        GameData loaded = new GameData();
        loaded.load("_clubs.bin", "en_RMF2010_INDIVIDUAL");
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        League back = (League) loaded.competition;
        assertEquals(0, loaded.playerTeamIndex);
        assertEquals(1, loaded.playingAway);
        assertEquals(1, back.currentMatchday);
        assertEquals(5, loaded.playerTeam.formation);
        for (int i = 0; i < data.teamCount; i++) {
            assertEquals(league.standings[i].points, back.standings[i].points);
            assertEquals(league.standings[i].rank, back.standings[i].rank);
            assertEquals(league.standings[i].goalsFor, back.standings[i].goalsFor);
            for (int j = 0; j < data.playerTeam.players.length; j++) {
                LabelSource p = data.teams[i].players[j];
                assertEquals(p.nameId, loaded.teams[i].players[j].nameId);
                assertEquals(p.goals, loaded.teams[i].players[j].goals);
            }
        }
        for (int day = 0; day < league.matchdayCount; day++) {
            assertArrayEquals(league.schedule[day][0], back.schedule[day][0]);
        }
        assertEquals(AudioBase.asString(league.resultsTable()[0][1]), AudioBase.asString(back.resultsTable()[0][1]));
    }
}
