// Written from its callers: the collectible items per level (13 levels); the shipped levels hold none.
// The alarms per level that the results do not count (stat 4); the shipped levels raise none themselves.
final class GameTables {
    static int[] itemCounts = new int[13];
    static int[] levelStatOffsets = new int[13];
}
