import org.junit.AfterClass;
import org.junit.BeforeClass;

// Tests of pages from PageLoadTest's server, in the shared MIDlet.
public abstract class ServedTest {
    @BeforeClass
    public static void serve() throws Exception {
        // Runs once per subclass before its tests; the server is stopped after them.
        PageLoadTest.serve();
    }

    @AfterClass
    public static void stop() {
        PageLoadTest.stop();
    }
}
