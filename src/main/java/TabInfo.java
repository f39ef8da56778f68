/**
 * A club: teams[i].id == i. players[0..10] are the starting eleven in line-up order, the rest the
 * substitutes; formation indexes the nine formations of BaseScreen.createTactics.
 */
public final class TabInfo {

    int id;
    byte[] name;
    byte[] shortName;
    byte[] description;
    byte[] coach;
    LabelSource[] players;
    byte formation;
    /** The season's target place, 0-based: the season succeeds when rank <= targetRank. */
    byte targetRank;

    /** Swaps the line-up places a and b; every other player keeps his place. */
    void swapPlayers(int a, int b) {
        LabelSource player = players[a];
        players[a] = players[b];
        players[b] = player;
    }

    /** The average rating of the starting eleven. */
    int strength() {
        int count = Math.min(11, players.length);
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += players[i].strength();
        }
        return count == 0 ? 0 : sum / count;
    }
}
