/*
 * Tracks bean lifecycle callbacks per class: each construction gets an id, which the destroy
 * callback records again, so a test can compare destroyed ids with constructed ones.
 */
package ee.evrazo.tck.ai.agent.framework;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records bean construction and destruction per bean class.
 */
@ApplicationScoped
public class LifecycleRecorder {

    /**
     * One counter for every class, so ids never repeat across classes: a first Foo then a Bar
     * gives Foo#1 and Bar#2, and reset does not rewind it.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<Class<?>, List<String>> constructed = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<String>> destroyed = new ConcurrentHashMap<>();

    /**
     * Records one construction and returns an id that the caller can hand back to
     * {@link #preDestroy(Class, String)}.
     */
    public String postConstruct(Class<?> beanClass) {
        String id = beanClass.getSimpleName() + "#" + sequence.incrementAndGet();
        records(constructed, beanClass).add(id);
        return id;
    }

    public void preDestroy(Class<?> beanClass, String id) {
        records(destroyed, beanClass).add(id);
    }

    public List<String> constructed(Class<?> beanClass) {
        // Returns a copy, so later callbacks do not change it; a class never seen gives an empty
        // list.
        return List.copyOf(records(constructed, beanClass));
    }

    public List<String> destroyed(Class<?> beanClass) {
        return List.copyOf(records(destroyed, beanClass));
    }

    public void reset(Class<?> beanClass) {
        constructed.remove(beanClass);
        destroyed.remove(beanClass);
    }

    private static List<String> records(Map<Class<?>, List<String>> records, Class<?> beanClass) {
        // Creates the list on first use, so even a query for an unseen class adds an empty entry.
        return records.computeIfAbsent(beanClass, type -> new CopyOnWriteArrayList<>());
    }
}
