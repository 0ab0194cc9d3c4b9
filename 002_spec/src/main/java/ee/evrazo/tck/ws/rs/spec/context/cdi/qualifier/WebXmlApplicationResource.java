/*
 * Returns, as JSON, the class name and instance id of the Application injected with @Inject
 * @Context, next to the instance id of the Application passed as a method parameter.
 * WebXmlApplicationIT compares these values.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

@Path("/application")
public class WebXmlApplicationResource {
    /**
     * Field injection with the Context qualifier, reported under the "qualified" keys.
     */
    @Inject
    @Context
    Application application;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> get(Application parameter) {
        // Map.of rejects null values, which property() avoids by returning "none" or the text
        // "null".
        return Map.of(
                "qualifiedClass", property(application, WebXmlApplication.CLASS_NAME),
                "qualified", property(application, WebXmlApplication.INSTANCE_ID),
                "parameter", property(parameter, WebXmlApplication.INSTANCE_ID)
        );
    }

    private static String property(Application application, String name) {
        // A null Application becomes "none"; a missing property becomes "null" via String.valueOf.
        return application == null ? "none" : String.valueOf(application.getProperties().get(name));
    }
}
