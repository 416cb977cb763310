/**
 * A download entry of the downloads list.
 */
public class Transfer {
    // The entry's state; the downloads menu tests the values -2, -1, 0, 1 and 3.
    byte status;

    /**
     * The byte is returned unchanged, with no range check against the values the menu tests.
     */
    byte getStatus() {
        return status;
    }
}
