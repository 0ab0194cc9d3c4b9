package ee.evrazo.tck.ws.rs.lib.util;

import java.util.logging.Logger;

/** Helpers shared by the kit's tests. */
public final class TestUtil {

    private static final Logger LOGGER = Logger.getLogger(TestUtil.class.getName());

    private TestUtil() {
    }

    /** Writes a message of the running test to the log. */
    public static void logMsg(final String message) {
        LOGGER.info(message);
    }
}
