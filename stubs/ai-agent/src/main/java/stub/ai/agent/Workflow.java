/*
 * Stand-in runtime for the jakarta.ai.agent API, which no registry serves: one running workflow.
 */
package stub.ai.agent;

import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one workflow: its workflow-scoped instances, the values its methods can take as
 * parameters, and its model conversation. Workflows run on the thread that fired their event; a
 * workflow started inside another one stacks on top of it until it ends.
 */
final class Workflow {

    private static final ThreadLocal<Deque<Workflow>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    private record Stored<T>(Contextual<T> contextual, T instance, CreationalContext<T> creationalContext) {
        void destroy() {
            contextual.destroy(instance, creationalContext);
        }
    }

    private final Map<Contextual<?>, Stored<?>> instances = new LinkedHashMap<>();
    private final List<Object> values = new ArrayList<>();
    private final List<String> conversation = new ArrayList<>();

    static Workflow begin() {
        Workflow workflow = new Workflow();
        ACTIVE.get().push(workflow);
        return workflow;
    }

    /**
     * The innermost workflow of this thread, or null outside any.
     */
    static Workflow current() {
        return ACTIVE.get().peek();
    }

    /**
     * The conversation of the current workflow; outside any workflow, a fresh one for a single call.
     */
    static List<String> conversation() {
        Workflow workflow = current();
        return workflow == null ? new ArrayList<>() : workflow.conversation;
    }

    @SuppressWarnings("unchecked")
    <T> T instance(Contextual<T> contextual, CreationalContext<T> creationalContext) {
        Stored<T> stored = (Stored<T>) instances.get(contextual);
        if (stored == null) {
            if (creationalContext == null) {
                return null;
            }
            stored = new Stored<>(contextual, contextual.create(creationalContext), creationalContext);
            instances.put(contextual, stored);
        }
        return stored.instance();
    }

    /**
     * Keeps a value for later parameters; a later value of a type is preferred to an earlier one.
     */
    void keep(Object value) {
        values.add(value);
    }

    /**
     * The most recently kept value of the given type, or null.
     */
    Object value(Class<?> type) {
        for (int i = values.size() - 1; i >= 0; i--) {
            if (type.isInstance(values.get(i))) {
                return values.get(i);
            }
        }
        return null;
    }

    /**
     * Ends the workflow: destroys its instances, newest first, and leaves the thread to the
     * enclosing workflow, if any.
     */
    void end() {
        try {
            List<Stored<?>> created = new ArrayList<>(instances.values());
            instances.clear();
            for (int i = created.size() - 1; i >= 0; i--) {
                created.get(i).destroy();
            }
        } finally {
            ACTIVE.get().remove(this);
        }
    }
}
