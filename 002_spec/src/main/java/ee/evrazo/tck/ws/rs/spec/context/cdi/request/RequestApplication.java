/*
 * Activates the application at the context root with no explicit classes, so the runtime discovers
 * the archive's resources and providers.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("/")
public class RequestApplication extends Application {
}
