/*
 * Groups the endpoints the test drives. Injected fields, a setter-injected property and a bean
 * parameter are validated on the resource instance. Other methods validate a method parameter, a
 * request entity or a return value, one throws a plain ValidationException, and one reports
 * recorded IDs. Methods taking an id record it only once their body runs, so a validation failure
 * leaves no record.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.ValidationException;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

@Path("/validation")
@Produces(MediaType.TEXT_PLAIN)
public class ValidationResource {

    @Inject
    @QueryParam("field")
    @Size(max = 3)
    String field;

    @Inject
    @BeanParam
    @Valid
    SearchParams searchParams;

    private String property;

    /**
     * The value arrives through the setter, while the constraint sits on the getter, where
     * property constraints are declared.
     */
    @Inject
    @QueryParam("property")
    public void setProperty(final String property) {
        this.property = property;
    }

    @Size(max = 3)
    public String getProperty() {
        return property;
    }

    @GET
    @Path("/injected")
    public String injected(@QueryParam("id") final String id) {
        Invocations.record(id);
        return "invoked";
    }

    @GET
    @Path("/parameter")
    public String parameter(@QueryParam("id") final String id, @QueryParam("value") @Size(max = 3) final String value) {
        Invocations.record(id);
        return value;
    }

    @POST
    @Path("/entity")
    @Consumes(MediaType.TEXT_PLAIN)
    public String entity(@QueryParam("id") final String id, @Size(max = 3) final String entity) {
        Invocations.record(id);
        return entity;
    }

    /**
     * Records nothing, so the test checks only the status here.
     */
    @GET
    @Path("/return")
    @Size(max = 3)
    public String returnValue(@QueryParam("value") final String value) {
        return value;
    }

    @GET
    @Path("/exception")
    public String exception() {
        throw new ValidationException("Not a constraint violation");
    }

    /**
     * Returns true or false as text for the test to parse.
     */
    @GET
    @Path("/invoked/{id}")
    public String invoked(@PathParam("id") final String id) {
        return String.valueOf(Invocations.invoked(id));
    }
}
