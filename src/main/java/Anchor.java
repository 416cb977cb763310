/**
 * A soft-key command: its caption and the id it stands for (a screen code, or -1 / -128 for none).
 */
public class Anchor {
    /**
     * Not final, unlike the label, so it can be set after construction.
     */
    int id;
    private final String label;

    public Anchor(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }
}
