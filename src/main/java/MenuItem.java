/**
 * A node of a PopupMenu tree, and a bookmark of a FavorPanel. Siblings form a circular doubly
 * linked ring reached through parent.firstChild.
 */
public class MenuItem {
    String label;
    // action id for the quick menu, bookmark id for a bookmark
    int id;
    // command code; -128 sends nothing
    byte command;
    MenuItem parent;
    MenuItem firstChild;
    /**
     * In the ring the last sibling's next is the first child, and a lone child points to itself.
     */
    MenuItem next;
    MenuItem prev;
    // the row on screen, -1 when not laid out
    short x = -1;
    short y = -1;
    short width = -1;
    short height = -1;
    boolean enabled = true;
    // 1 on a parent whose level scrolls; on a bookmark, its kind bits
    byte flags;
    // folder id of a bookmark, -1 at the top level
    int slot = -1;
    // address of a bookmark
    String url;
}
