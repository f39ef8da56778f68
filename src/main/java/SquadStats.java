import java.util.Vector;

/**
 * One club's numbers: the match fields (filled by the match, read by the result screens) and the
 * season fields (a row of League.standings).
 */
public final class SquadStats {

    // match
    int goals;
    /** Scorers as (Integer player index, Integer minute, Boolean own goal) triples. */
    Vector scorers = new Vector();
    int possession;
    int shots;
    int shotsOnTarget;
    int corners;
    int fouls;
    int offsides;
    int yellowCards;
    int redCards;
    int saves;

    // season
    /** Place in the table, 0 for the leader. */
    byte rank;
    int wins;
    int draws;
    int losses;
    int points;
    int goalsFor;
    int goalsAgainst;
}
