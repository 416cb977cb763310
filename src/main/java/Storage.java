import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's storage: the roots of its file system (javax.microedition.io.file), such as "c/".
 */
public class Storage {
    /**
     * Read once when the class loads; roots that appear later are not seen.
     */
    public static String[] roots = listRoots();

    private static String[] listRoots() {
        Vector list = new Vector();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
            list.addElement(e.nextElement());
        }
        String[] names = new String[list.size()];
        list.copyInto(names);
        return names;
    }

    // Bytes still free on the root.
    public static long freeSpace(String root) throws Exception {
        FileConnection file = (FileConnection) Connector.open("file:///" + root, Connector.READ);
        try {
            return file.availableSize();
        } finally {
            file.close();
        }
    }
}
