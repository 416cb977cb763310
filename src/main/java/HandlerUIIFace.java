/**
 * What HandlerUI calls on the MIDlet.
 */
public interface HandlerUIIFace {
    /**
     * Called on the first start and again on each resume.
     */
    void startPoint();
}
