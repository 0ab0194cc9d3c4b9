/*
 * Empty application mapped at the root, leaving resource and provider discovery to the runtime.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.services;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("/")
public class ServicesApplication extends Application {
}
