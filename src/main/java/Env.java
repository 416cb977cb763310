/**
 * Facts of the device the browser runs on.
 */
public class Env {
    // The name a download gets when its link gives none.
    public static String defaultFileName() {
        // The same name every time, so two unnamed downloads share it.
        return "download";
    }
}
