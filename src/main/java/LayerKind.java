/**
 * Page defaults: the line spacing and margin a page starts with.
 */
public class LayerKind {
    /**
     * Tied to Layout's defaults so a new page and Layout agree.
     */
    public static final byte DEFAULT_LINE_SPACING = Layout.DEFAULT_SPACE;
    public static final byte DEFAULT_MARGIN = Layout.DEFAULT_INDENT;
}
