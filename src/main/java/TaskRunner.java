/*
 * Runs a background loop that decodes queued images for a Board. The thread sleeps on lock while
 * the queue is empty, so code that adds entries must notify lock to wake it. Each pass scans the
 * whole queue and decodes the image of any element whose rectangle overlaps its map's visible area
 * and whose slot has no cached image, handing the result to Board.setSlot. While scanning, it sets
 * the map's mode flag 2 and calls refreshView at most every 300 ms, plus once after the last
 * entry, and then removes the scanned entries from the front of the queue under lock.
 */
import java.util.Vector;

/**
 * A background worker that decodes queued images. Each queue entry is Object[3]: an int[] of
 * {element, imageIndex}, the TileMap, and the slot key passed to Board.
 */
final class TaskRunner extends Thread {
    /**
     * The scan reads this queue without holding lock; only the wait and the removal of entries are
     * synchronized on lock.
     */
    Vector queue;
    Object lock;
    private final Board view;

    /**
     * Creates the empty queue and its lock; the thread still has to be started.
     */
    TaskRunner(Board view) {
        this.view = view;
        queue = new Vector();
        lock = new Object();
    }

    public final void run() {
        while (true) {
            try {
                synchronized (lock) {
                    // This is a single if, not a loop. After any wake-up the scan simply runs, and
                    // an empty queue gives a pass of zero entries.
                    if (queue == null || queue.size() == 0) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // When Board.isMemoryLow(262144) is true, Board.releaseMemory is called with the
                // first entry's map before decoding. Any failure here, such as an empty queue, is
                // ignored.
                if (Board.isMemoryLow(262144)) {
                    try {
                        Board.releaseMemory(1, (TileMap) ((Object[]) queue.elementAt(0))[1]);
                    } catch (Throwable t) {
                    }
                }

                short width = -1;
                short x = -1;
                int height = -1;
                int y = -1;
                int visibleX = -1;
                int visibleY = -1;
                int visibleWidth = -1;
                int visibleHeight = -1;
                boolean isRescaled = false;
                long lastFlush = System.currentTimeMillis();
                int i = 0;
                // The bound is read again on each iteration, so entries appended during the pass
                // are scanned in the same pass.
                for (; i < queue.size(); i++) {
                    try {
                        Object[] objects;
                        // Null or malformed entries are skipped, but they still count toward the
                        // removal at the end.
                        if ((objects = (Object[]) queue.elementAt(i)) == null || objects.length != 3)
                            continue;
                        int e = ((int[]) objects[0])[0];
                        int imageIndex = ((int[]) objects[0])[1];
                        // A busy map's entry is skipped; only the entries this pass went over are
                        // removed below.
                        if (AppBootstrap.hasFlag(((TileMap) objects[1]).state, 2))
                            continue;
                        try {
                            // Element geometry comes from the map's per-element arrays, indexed by
                            // e.
                            x = (((TileMap) objects[1])).elementX[e];
                            y = (((TileMap) objects[1])).elementY[e];
                            width = (((TileMap) objects[1])).elementWidth[e];
                            height = (((TileMap) objects[1])).elementHeight[e];
                            isRescaled = (((TileMap) objects[1]).needsRescale());
                            // Rescaled maps take their origin and visible size from the view-space
                            // values. Unscaled maps use scroll positions and raw visible sizes.
                            visibleX = (isRescaled) ? (((TileMap) objects[1])).startX : (((TileMap) objects[1])).scrollX;
                            visibleY = (isRescaled) ? (((TileMap) objects[1])).overviewY : (((TileMap) objects[1])).scrollY;
                            visibleWidth = (isRescaled) ? ((TileMap) objects[1]).toViewLength(
                                    (((TileMap) objects[1])).visibleWidth) : (((TileMap) objects[1])).visibleWidth;
                            visibleHeight = (isRescaled) ? (((TileMap) objects[1])).toUnitLength(
                                    (((TileMap) objects[1])).visibleHeight) : (((TileMap) objects[1])).visibleHeight;
                        } catch (Exception ee) {
                        }
                        // An image is decoded only when the element is on screen and Board has no
                        // cached image for this slot key, so an image already in the cache is not
                        // decoded again.
                        if (AppBootstrap.rectsOverlap(x, y, width, height, visibleX, visibleY, visibleWidth, visibleHeight)) {
                            if (Board.cachedImage(objects[2]) == null)
                                Board.setSlot(objects[2], (((TileMap) objects[1]).getImage(imageIndex, e)));
                        }
                        // After each 300 ms of scanning, the current map gets mode flag 2 and the
                        // view is repainted. The continue skips the end-of-queue refresh for this
                        // entry, because a refresh has just been done.
                        if (System.currentTimeMillis() - lastFlush >= 300L) {
                            ((TileMap) objects[1]).mode |= 2;
                            view.refreshView();
                            lastFlush = System.currentTimeMillis();
                            continue;
                        }
                        // This is the final refresh of the pass, checked against the queue size as
                        // it stands at this moment.
                        if (i == queue.size() - 1) {
                            ((TileMap) objects[1]).mode |= 2;
                            view.refreshView();
                        }
                    } catch (Throwable e) {
                    }
                }
                // At this point i equals the number of entries the pass went over, so exactly that
                // many are removed from the front. Anything appended after the scan ended stays
                // for the next pass.
                synchronized (lock) {
                    while (i-- > 0)
                        queue.removeElementAt(0);
                }
            } catch (Throwable t) {
            }
        }
    }
}
