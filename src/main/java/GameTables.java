final class GameTables {
    static int[] itemCounts = new int[13];
}
