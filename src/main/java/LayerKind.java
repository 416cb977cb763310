/**
 * Page defaults: the line spacing and margin a page starts with.
 */
public class LayerKind {
    public static final byte DEFAULT_BG_KIND = Layout.DEFAULT_SPACE;
    public static final byte DEFAULT_BG_FLAGS = Layout.DEFAULT_INDENT;
}
