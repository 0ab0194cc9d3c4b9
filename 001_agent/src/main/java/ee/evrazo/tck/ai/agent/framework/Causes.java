/*
 * Walks a throwable's cause chain, starting at the throwable itself, and returns the first link
 * that matches any of the given types.
 */
package ee.evrazo.tck.ai.agent.framework;

/**
 * Inspects cause chains.
 */
public final class Causes {

    private Causes() {
    }

    /**
     * Returns the first throwable in {@code thrown}'s cause chain (the chain itself
     * included) that is an instance of any of {@code types}.
     *
     * @return the matching throwable, or {@code null} if none matches
     */
    @SafeVarargs
    public static Throwable first(Throwable thrown, Class<? extends Throwable>... types) {
        // The nearest matching link wins regardless of the order of types; a null thrown or an
        // empty types array gives null.
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            for (Class<? extends Throwable> type : types) {
                if (type.isInstance(cause)) {
                    return cause;
                }
            }
        }
        return null;
    }
}
