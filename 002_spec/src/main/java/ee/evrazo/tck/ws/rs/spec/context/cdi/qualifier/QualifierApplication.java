package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Map;
import java.util.UUID;

/** The Application of QualifierResource; it reports its instance id as WebXmlApplication does. */
@ApplicationPath("/")
public class QualifierApplication extends Application {

    private final String instanceId = UUID.randomUUID().toString();

    public String instanceId() {
        return instanceId;
    }

    @Override
    public Map<String, Object> getProperties() {
        return Map.of(WebXmlApplication.INSTANCE_ID, instanceId);
    }
}
