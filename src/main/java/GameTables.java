// The collectible items (actors 46) each level holds, for the results and the records (13 levels).
// The alarms per level that the results do not count (stat 4); the shipped levels raise none themselves.
final class GameTables {
    /**
     * Indexed by level, 0 to 12: level 8 holds 26 items, level 3 two, most none.
     */
    static int[] itemCounts = {0, 0, 0, 2, 0, 0, 0, 1, 26, 0, 0, 0, 0};
    static int[] levelStatOffsets = new int[13];
}
