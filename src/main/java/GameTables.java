// Written from its callers: the collectible items per level (13 levels); the shipped levels hold none.
final class GameTables {
    static int[] itemCounts = new int[13];
}
