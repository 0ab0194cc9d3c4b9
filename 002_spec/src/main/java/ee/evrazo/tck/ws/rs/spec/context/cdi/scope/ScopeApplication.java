/*
 * Empty Application mapped at the root, with no resource methods of its own.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("/")
public class ScopeApplication extends Application {
}
