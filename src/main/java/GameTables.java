// Written from its callers: the collectible items (actors 46) each level holds, for the results and the records (13 levels).
final class GameTables {
    static int[] itemCounts = {0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0};
}
