/**
 * Tree node that holds a short kind code, an optional name, and links to its parent and next
 * sibling.
 */
final class Node {
    public short kind;
    public String name;
    public Node parent;
    public Node next;

    public Node(String name, short kind) {
        this.name = name;
        this.kind = kind;
    }

    public Node(Node parent, Node next, short kind) {
        this.parent = parent;
        this.next = next;
        this.kind = kind;
    }
}
