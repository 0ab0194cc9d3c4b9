package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

/**
 * Activates JAX-RS for the CDI client context deployments.
 */
@ApplicationPath("/")
public class ClientApplication extends Application {
}
