/*
 * Exposes a GET endpoint whose @Valid @BeanParam argument must pass validation before the body
 * runs and records the request ID.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import jakarta.validation.Valid;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

@Path("/bean-parameter")
public class BeanParameterResource {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get(@QueryParam("id") String id, @BeanParam @Valid SearchParams searchParams) {
        // Recording the ID shows the test that validation let the call through.
        Invocations.record(id);
        return "invoked";
    }
}
