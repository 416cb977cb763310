/**
 * File names.
 */
public class Names {
    // The last segment of a path, without the folders before it.
    public static String fileName(String path) {
        // Either separator counts; with none, cut is -1 and the whole path is returned.
        int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(cut + 1);
    }
}
