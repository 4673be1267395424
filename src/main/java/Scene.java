// The scene flags Game.paintBackground reads for the auto-scrolling background; no level sets them.
final class Scene {
    /**
     * Static, so one pair is shared by every level and scene.
     */
    static boolean active;
    static boolean autoScroll;
}
