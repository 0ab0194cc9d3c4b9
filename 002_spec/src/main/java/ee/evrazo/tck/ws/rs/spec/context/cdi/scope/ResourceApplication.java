/*
 * Application subclass that is also a root resource at /application returning fixed text, so tests
 * can check the scope given to such a dual-role class.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.MediaType;

@ApplicationPath("/")
@Path("/application")
public class ResourceApplication extends Application {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get() {
        return "application";
    }
}
