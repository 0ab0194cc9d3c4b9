/*
 * Holds constant marker strings only; the class cannot be instantiated.
 */
package ee.evrazo.tck.ai.agent.framework;

/**
 * Prompt markers that tests use to steer the fake models.
 */
public final class TckPrompts {

    private TckPrompts() {
    }

    public static final String FAIL = "[tck:fail]";

    public static final String HISTORY = "[tck:history]";
}
