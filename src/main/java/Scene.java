// Written from its one caller (Game.paintBackground): the scene flags for the auto-scrolling background; no level sets them.
final class Scene {
    static boolean active;
    static boolean autoScroll;
}
