/*
 * Keeps a static, thread-safe set of request IDs. Resource methods add to it, and the invoked
 * endpoint reads it back. Entries are never removed, so the test uses a fresh UUID for each
 * tracked request to keep results apart.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks whether Jakarta REST resource methods were actually invoked.
 *
 * <p>
 * Each resource records the ID of the request here and the test can then query the state
 * directly, instead of inferring invocation from the mere absence of an error response.
 */
public final class Invocations {

    private static final Set<String> INVOKED = ConcurrentHashMap.newKeySet();

    private Invocations() {
    }

    /** Records that the resource method handling the given request ID was invoked. */
    public static void record(final String id) {
        // The backing ConcurrentHashMap rejects null, so a request without an id query parameter
        // throws here.
        INVOKED.add(id);
    }

    /** Returns whether the resource method handling the given request ID was invoked. */
    public static boolean invoked(final String id) {
        return INVOKED.contains(id);
    }
}
