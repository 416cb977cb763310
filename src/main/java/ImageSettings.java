/**
 * Image quality: 0 loads no images.
 */
public class ImageSettings {
    /**
     * Default 3 until something assigns another mode.
     */
    public static byte imageMode = 3;
}
