/*
 * Defines an Application that registers only WebXmlApplicationResource and exposes its class name
 * and a per-instance random id as properties, so a resource can tell which Application object it
 * was given.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import jakarta.ws.rs.core.Application;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WebXmlApplication extends Application {
    public static final String CLASS_NAME = "class.name";
    public static final String INSTANCE_ID = "instance.id";

    /**
     * Generated once per object, so two Applications report the same id only if they are the same
     * instance.
     */
    private final String instanceId = UUID.randomUUID().toString();

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(WebXmlApplicationResource.class);
    }

    @Override
    public Map<String, Object> getProperties() {
        return Map.of(CLASS_NAME, getClass().getName(), INSTANCE_ID, instanceId);
    }
}
