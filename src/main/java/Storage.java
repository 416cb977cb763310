import javax.microedition.rms.RecordStore;

/**
 * The phone's storage. The host has no file API (javax.microedition.io.file), so the roots are
 * the record stores of the MIDlet.
 */
public class Storage {
    public static String[] roots = RecordStore.listRecordStores();

    // Bytes still free for the store named root.
    public static int freeSpace(String root) throws Exception {
        RecordStore store = RecordStore.openRecordStore(root, false);
        try {
            return store.getSizeAvailable();
        } finally {
            store.closeRecordStore();
        }
    }
}
