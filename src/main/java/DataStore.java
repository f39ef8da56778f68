/**
 * Shared slots for loaded picture files: 4 small crests (StatsFile), 5 big crests and 6 menu icons
 * (BoardLayout).
 */
public final class DataStore {
    static Object[] entries = new Object[8];
}
