// Stand-in for the outside promotion service (menu "more games" entries); the service itself is not part of the game.
// The entry is always offered and opens InfoScreen's plain screen; nothing is ever pending or unlocked.
final class Achievements {
    static boolean isUnlocked() {
        return false;
    }

    static boolean isEnabled() {
        return false;
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean hasPending() {
        return false;
    }

    static void openPending() {
    }

    static void setPaused(boolean paused) {
    }

    static void show(String title, int mode) {
    }
}
