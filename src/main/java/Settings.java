/**
 * The user's settings, filled from the settings record by AppBootstrap.applySettings.
 */
public class Settings {
    /**
     * Defaults until AppBootstrap.applySettings replaces them from the settings record.
     */
    public static byte viewMode = 0;
    public static byte fontSize = 1;
    public static byte colorScheme = 0;
    public static byte autoLoad = 1;
    public static byte layoutMode = 0;
    public static byte cacheMode = 0;
    public static boolean smoothScrolling = false;
    // no status bar: the page takes its place
    public static boolean fullScreen = false;
}
