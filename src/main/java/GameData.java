import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The clubs, the user's club and the competition being played, and the saved game.
 *
 * _clubs.bin: UTF header (the key), byte teamCount, byte playersPerTeam, then per club UTF name, UTF
 * shortName, UTF description, UTF coach, byte formation, byte targetRank, and per player byte number,
 * short nameId, byte position, byte photo, bytes speed, shooting, passing, tackling, keeping.
 */
public final class GameData {

    /** Players per club (the line-up table rows, the photo cache). */
    static int playerCount = 16;

    TabInfo[] teams;
    int teamCount;
    TabInfo playerTeam;
    int playerTeamIndex = -1;
    /** 0 when the user's club is the home side of the next match, 1 when away. */
    int playingAway;
    /** The competition being played (a League), or null. */
    Object competition;
    private String competitionFile;
    private String competitionKey;

    private static DataInputStream open(String file, String key) throws IOException {
        DataInputStream in = new DataInputStream(AudioBase.openStream(file));
        if (!key.equals(in.readUTF())) {
            in.close();
            throw new IOException(file);
        }
        return in;
    }

    /** Reads the clubs afresh: names, squads in their starting order, formations. */
    void load(String file, String key) throws IOException {
        DataInputStream in = open(file, key);
        try {
            int count = in.readUnsignedByte();
            int players = in.readUnsignedByte();
            TabInfo[] clubs = new TabInfo[count];
            for (int i = 0; i < count; i++) {
                TabInfo team = clubs[i] = new TabInfo();
                team.id = i;
                team.name = AudioBase.toBytes(in.readUTF());
                team.shortName = AudioBase.toBytes(in.readUTF());
                team.description = AudioBase.toBytes(in.readUTF());
                team.coach = AudioBase.toBytes(in.readUTF());
                team.formation = in.readByte();
                team.targetRank = in.readByte();
                team.players = new LabelSource[players];
                for (int j = 0; j < players; j++) {
                    LabelSource player = team.players[j] = new LabelSource();
                    player.number = in.readUnsignedByte();
                    player.nameId = in.readUnsignedShort();
                    player.name = AudioBase.text(player.nameId);
                    player.position = in.readUnsignedByte();
                    player.photo = in.readUnsignedByte();
                    player.speed = in.readUnsignedByte();
                    player.shooting = in.readUnsignedByte();
                    player.passing = in.readUnsignedByte();
                    player.tackling = in.readUnsignedByte();
                    player.keeping = in.readUnsignedByte();
                }
            }
            teams = clubs;
            teamCount = count;
            playerCount = players;
            if (playerTeamIndex >= 0 && playerTeamIndex < count) {
                playerTeam = teams[playerTeamIndex];
            } else {
                playerTeam = null;
                playerTeamIndex = -1;
            }
        } finally {
            in.close();
        }
    }

    /** Forgets the user's club and the competition (back at the main menu). */
    void reset() {
        playerTeam = null;
        playerTeamIndex = -1;
        playingAway = 0;
        competition = null;
        competitionFile = null;
        competitionKey = null;
    }

    void setPlayerTeam(int index) {
        playerTeamIndex = index;
        playerTeam = teams[index];
    }

    /** Starts a new competition read from file (a League). */
    void loadCompetition(String file, String key) throws IOException {
        DataInputStream in = open(file, key);
        try {
            competition = new League(in);
            competitionFile = file;
            competitionKey = key;
        } finally {
            in.close();
        }
    }

    static byte[] positionLabel(int position) {
        return AudioBase.text(86 + position);
    }

    /**
     * The line-up table, one row per player in line-up order, columns as headers 23-29: number, name,
     * position, speed, shooting, passing, and tackling (keeping for a keeper). The flag and the object
     * are not needed by this table: every caller passes false and null.
     */
    byte[][][] buildLayout(TabInfo team, boolean unused, Object none) {
        LabelSource[] players = team.players;
        byte[][][] rows = new byte[players.length][][];
        for (int i = 0; i < players.length; i++) {
            LabelSource p = players[i];
            rows[i] = new byte[][]{AudioBase.toBytes("" + p.number), p.name, positionLabel(p.position),
                    AudioBase.toBytes("" + p.speed), AudioBase.toBytes("" + p.shooting),
                    AudioBase.toBytes("" + p.passing),
                    AudioBase.toBytes("" + (p.position == 0 ? p.keeping : p.tackling))};
        }
        return rows;
    }

    /**
     * Writes the user's club, home or away, every club's formation and line-up order (by name id), the
     * players' season goals, and the competition with the file it came from.
     */
    void save(DataOutputStream out) throws IOException {
        out.writeByte(playerTeamIndex);
        out.writeByte(playingAway);
        for (int i = 0; i < teamCount; i++) {
            TabInfo team = teams[i];
            out.writeByte(team.formation);
            for (int j = 0; j < team.players.length; j++) {
                out.writeShort(team.players[j].nameId);
                out.writeShort(team.players[j].goals);
            }
        }
        League league = competition instanceof League ? (League) competition : null;
        out.writeBoolean(league != null);
        if (league != null) {
            out.writeUTF(competitionFile);
            out.writeUTF(competitionKey);
            league.save(out);
        }
    }

    /** Reads what save wrote; the clubs must have been loaded (load(file, key)) first. */
    void load(DataInputStream in) throws IOException {
        int team = in.readByte();
        int away = in.readByte();
        for (int i = 0; i < teamCount; i++) {
            TabInfo club = teams[i];
            club.formation = in.readByte();
            int count = club.players.length;
            LabelSource[] order = new LabelSource[count];
            for (int j = 0; j < count; j++) {
                int nameId = in.readUnsignedShort();
                int goals = in.readUnsignedShort();
                for (int k = 0; k < count; k++) {
                    if (club.players[k].nameId == nameId) {
                        order[j] = club.players[k];
                    }
                }
                order[j].goals = goals;
            }
            club.players = order;
        }
        reset();
        if (team >= 0) {
            setPlayerTeam(team);
        }
        playingAway = away;
        if (in.readBoolean()) {
            loadCompetition(in.readUTF(), in.readUTF());
            ((League) competition).load(in);
        }
    }
}
