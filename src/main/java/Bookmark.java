/**
 * A titled entry with an address: a history, favourite or search-result entry, and a
 * collapsible section of a page (TileMap.children).
 */
public class Bookmark {
    // 0 = collapsed or hidden
    public int state;
    public byte kind;
    public String title;
    // the last record of a section
    public short index;
    public String url;
}
