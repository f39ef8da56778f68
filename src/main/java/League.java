import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A league of every club: a round robin (circle method) played `rounds` times, home and away
 * alternating between rounds.
 *
 * 1d_league.bin: UTF header (the key), UTF name, UTF description, byte rounds, byte points for a win,
 * byte points for a draw.
 */
public final class League {

    byte[] name;
    byte[] description;
    int matchdayCount;
    int matchesPerDay;
    /** schedule[matchday][match] = {home team index, away team index}. */
    byte[][][] schedule;
    /** The matchday to play next (matchdayCount once the season is over). */
    int currentMatchday;
    /** The user's match on the selected matchday, and its opponent's team index. */
    int currentMatch;
    int opponent;
    /** By team index. */
    SquadStats[] standings;
    /** results[matchday][match] = {home goals, away goals}, -1 while not played. */
    private byte[][][] results;
    private final int winPoints;
    private final int drawPoints;

    League(DataInputStream in) throws IOException {
        name = AudioBase.toBytes(in.readUTF());
        description = AudioBase.toBytes(in.readUTF());
        int rounds = in.readUnsignedByte();
        winPoints = in.readUnsignedByte();
        drawPoints = in.readUnsignedByte();
        int teams = BaseScreen.gameData.teamCount;
        standings = new SquadStats[teams];
        for (int i = 0; i < teams; i++) {
            standings[i] = new SquadStats();
            standings[i].rank = (byte) i;
        }
        // circle method: slot n-1 stays, the others turn; an odd count gets a resting slot (-1)
        int slots = teams + (teams & 1);
        int perRound = slots - 1;
        matchesPerDay = teams / 2;
        matchdayCount = perRound * rounds;
        schedule = new byte[matchdayCount][matchesPerDay][];
        results = new byte[matchdayCount][matchesPerDay][];
        int[] slot = new int[slots];
        for (int i = 0; i < slots; i++) {
            slot[i] = i < teams ? i : -1;
        }
        for (int i = teams - 1; i > 0; i--) {
            int j = AudioBase.random(i + 1);
            int t = slot[i];
            slot[i] = slot[j];
            slot[j] = t;
        }
        for (int day = 0; day < matchdayCount; day++) {
            int r = day % perRound;
            boolean swap = (day / perRound & 1) != 0;
            int match = 0;
            for (int i = 0; i < slots / 2; i++) {
                int a;
                int b;
                if (i == 0) {
                    a = r;
                    b = slots - 1;
                    if ((r & 1) != 0) {
                        b = a;
                        a = slots - 1;
                    }
                } else {
                    a = (r + i) % perRound;
                    b = (r - i + perRound) % perRound;
                    if ((i & 1) != 0) {
                        int t = a;
                        a = b;
                        b = t;
                    }
                }
                if (slot[a] < 0 || slot[b] < 0) {
                    continue;
                }
                schedule[day][match] = swap ? new byte[]{(byte) slot[b], (byte) slot[a]}
                        : new byte[]{(byte) slot[a], (byte) slot[b]};
                results[day][match++] = new byte[]{-1, -1};
            }
        }
    }

    /** The match of the matchday that team plays, or -1. */
    int matchIndex(int matchday, byte team) {
        for (int i = 0; i < matchesPerDay; i++) {
            if (schedule[matchday][i][0] == team || schedule[matchday][i][1] == team) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the user's match of the current matchday (home and away as in the fixture), plays the
     * other fixtures of the matchday from the clubs' strengths, and updates the table and the
     * players' season goals. The caller moves currentMatchday on.
     */
    void recordResult(SquadStats home, SquadStats away) {
        int day = currentMatchday;
        int mine = matchIndex(day, (byte) BaseScreen.gameData.playerTeamIndex);
        for (int i = 0; i < matchesPerDay; i++) {
            int h = schedule[day][i][0];
            int a = schedule[day][i][1];
            int homeGoals;
            int awayGoals;
            if (i == mine) {
                homeGoals = home.goals;
                awayGoals = away.goals;
                countScorers(BaseScreen.gameData.teams[h], home.scorers);
                countScorers(BaseScreen.gameData.teams[a], away.scorers);
            } else {
                int hs = BaseScreen.gameData.teams[h].strength();
                int as = BaseScreen.gameData.teams[a].strength();
                homeGoals = simulateGoals(BaseScreen.gameData.teams[h], hs + 4, as);
                awayGoals = simulateGoals(BaseScreen.gameData.teams[a], as, hs + 4);
            }
            results[day][i][0] = (byte) Math.min(homeGoals, 127);
            results[day][i][1] = (byte) Math.min(awayGoals, 127);
            addResult(standings[h], homeGoals, awayGoals);
            addResult(standings[a], awayGoals, homeGoals);
        }
        rank();
    }

    private static void countScorers(TabInfo team, Vector scorers) {
        for (int i = 0; i + 2 < scorers.size(); i += 3) {
            int player = ((Integer) scorers.elementAt(i)).intValue();
            boolean ownGoal = ((Boolean) scorers.elementAt(i + 2)).booleanValue();
            if (!ownGoal && player >= 0 && player < team.players.length) {
                team.players[player].goals++;
            }
        }
    }

    /** Ten chances, each a goal with a probability that grows with the attack over the defence. */
    private static int simulateGoals(TabInfo team, int attack, int defence) {
        int chance = 13 + (attack - defence) / 2;
        chance = Math.max(3, Math.min(35, chance));
        int goals = 0;
        for (int i = 0; i < 10; i++) {
            if (AudioBase.random(100) < chance) {
                goals++;
                // forwards score most, midfielders some, defenders a few, keepers never
                int[] weight = {0, 1, 3, 6};
                int total = 0;
                int count = Math.min(11, team.players.length);
                for (int j = 0; j < count; j++) {
                    total += weight[team.players[j].position];
                }
                if (total > 0) {
                    int pick = AudioBase.random(total);
                    for (int j = 0; j < count; j++) {
                        pick -= weight[team.players[j].position];
                        if (pick < 0) {
                            team.players[j].goals++;
                            break;
                        }
                    }
                }
            }
        }
        return goals;
    }

    private void addResult(SquadStats s, int scored, int conceded) {
        s.goalsFor += scored;
        s.goalsAgainst += conceded;
        if (scored > conceded) {
            s.wins++;
            s.points += winPoints;
        } else if (scored == conceded) {
            s.draws++;
            s.points += drawPoints;
        } else {
            s.losses++;
        }
    }

    /** Points, then goal difference, then goals scored, then the earlier team index. */
    private void rank() {
        int n = standings.length;
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = 1; i < n; i++) {
            int t = order[i];
            int j = i - 1;
            while (j >= 0 && before(t, order[j])) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = t;
        }
        for (int i = 0; i < n; i++) {
            standings[order[i]].rank = (byte) i;
        }
    }

    private boolean before(int a, int b) {
        SquadStats x = standings[a];
        SquadStats y = standings[b];
        if (x.points != y.points) {
            return x.points > y.points;
        }
        int dx = x.goalsFor - x.goalsAgainst;
        int dy = y.goalsFor - y.goalsAgainst;
        if (dx != dy) {
            return dx > dy;
        }
        if (x.goalsFor != y.goalsFor) {
            return x.goalsFor > y.goalsFor;
        }
        return a < b;
    }

    private static byte[] number(int n) {
        return AudioBase.toBytes("" + n);
    }

    /** One row per matchday: its number and the user's opponent. */
    byte[][][] scheduleTable() {
        byte[][][] rows = new byte[matchdayCount][][];
        byte team = (byte) BaseScreen.gameData.playerTeamIndex;
        for (int day = 0; day < matchdayCount; day++) {
            int match = matchIndex(day, team);
            byte[] other = null;
            if (match >= 0) {
                byte[] fixture = schedule[day][match];
                other = BaseScreen.gameData.teams[fixture[0] == team ? fixture[1] : fixture[0]].name;
            }
            rows[day] = new byte[][]{number(day + 1), other};
        }
        return rows;
    }

    /** The fixtures of a matchday: home and away club. */
    byte[][][] matchdayTable(int matchday) {
        byte[][][] rows = new byte[matchesPerDay][][];
        for (int i = 0; i < matchesPerDay; i++) {
            rows[i] = new byte[][]{BaseScreen.gameData.teams[schedule[matchday][i][0]].name,
                    BaseScreen.gameData.teams[schedule[matchday][i][1]].name};
        }
        return rows;
    }

    /** The table in rank order: place, club, played, won, drawn, lost, goals for, against, points. */
    byte[][][] standingsTable() {
        byte[][][] rows = new byte[standings.length][][];
        for (int i = 0; i < standings.length; i++) {
            SquadStats s = standings[i];
            rows[s.rank] = new byte[][]{number(s.rank + 1), BaseScreen.gameData.teams[i].shortName,
                    number(s.wins + s.draws + s.losses), number(s.wins), number(s.draws), number(s.losses),
                    number(s.goalsFor), number(s.goalsAgainst), number(s.points)};
        }
        return rows;
    }

    /** The last played matchday (currentMatchday - 1): home, home goals, away goals ("-" unplayed), away. */
    byte[][][] resultsTable() {
        int day = Math.max(0, currentMatchday - 1);
        byte[][][] rows = new byte[matchesPerDay][][];
        for (int i = 0; i < matchesPerDay; i++) {
            byte[] score = results[day][i];
            rows[i] = new byte[][]{BaseScreen.gameData.teams[schedule[day][i][0]].name,
                    score[0] < 0 ? AudioBase.toBytes("-") : number(score[0]),
                    score[1] < 0 ? AudioBase.toBytes("-") : number(score[1]),
                    BaseScreen.gameData.teams[schedule[day][i][1]].name};
        }
        return rows;
    }

    /** The user's squad by season goals: place, number, name, goals, position. */
    byte[][][] squadTable() {
        LabelSource[] players = BaseScreen.gameData.playerTeam.players;
        int n = players.length;
        LabelSource[] order = new LabelSource[n];
        for (int i = 0; i < n; i++) {
            LabelSource p = players[i];
            int j = i - 1;
            while (j >= 0 && order[j].goals < p.goals) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = p;
        }
        byte[][][] rows = new byte[n][][];
        for (int i = 0; i < n; i++) {
            LabelSource p = order[i];
            rows[i] = new byte[][]{number(i + 1), number(p.number), p.name, number(p.goals),
                    GameData.positionLabel(p.position)};
        }
        return rows;
    }

    /** The state of the season (the schedule, results, table and progress). */
    void save(DataOutputStream out) throws IOException {
        out.writeByte(currentMatchday);
        out.writeByte(currentMatch);
        out.writeByte(opponent);
        for (int day = 0; day < matchdayCount; day++) {
            for (int i = 0; i < matchesPerDay; i++) {
                out.write(schedule[day][i]);
                out.write(results[day][i]);
            }
        }
        for (int i = 0; i < standings.length; i++) {
            SquadStats s = standings[i];
            out.writeByte(s.rank);
            out.writeShort(s.wins);
            out.writeShort(s.draws);
            out.writeShort(s.losses);
            out.writeShort(s.points);
            out.writeShort(s.goalsFor);
            out.writeShort(s.goalsAgainst);
        }
    }

    void load(DataInputStream in) throws IOException {
        currentMatchday = in.readUnsignedByte();
        currentMatch = in.readUnsignedByte();
        opponent = in.readUnsignedByte();
        for (int day = 0; day < matchdayCount; day++) {
            for (int i = 0; i < matchesPerDay; i++) {
                in.readFully(schedule[day][i]);
                in.readFully(results[day][i]);
            }
        }
        for (int i = 0; i < standings.length; i++) {
            SquadStats s = standings[i];
            s.rank = in.readByte();
            s.wins = in.readShort();
            s.draws = in.readShort();
            s.losses = in.readShort();
            s.points = in.readShort();
            s.goalsFor = in.readShort();
            s.goalsAgainst = in.readShort();
        }
    }
}
