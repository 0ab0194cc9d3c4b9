/*
 * Exposes a parameterless GET method whose eight-character result exceeds its own @Size(max = 3).
 * A 500 from this endpoint would therefore show that its return value was validated.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/getter")
public class GetterResource {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Size(max = 3)
    public String getValue() {
        return "too long";
    }
}
