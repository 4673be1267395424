final class Scene {
    static boolean active;
    static boolean autoScroll;
}
