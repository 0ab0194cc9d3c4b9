/*
 * Reports, as JSON, the marker the feature stored in the injected Configuration and the feature's
 * static configure count. These are the two values the integration test checks.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.services;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;
import java.util.Objects;

@Path("/services")
public class ServicesResource {

    @Inject
    Configuration configuration;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> get() {
        // Map.of rejects null values, so an absent property, meaning the feature was never
        // configured, becomes "none". The count is read at request time, after deployment
        // configuration.
        return Map.of(
                "loadedBy",
                String.valueOf(Objects.requireNonNullElse(
                        configuration.getProperty(ServiceLoadedFeature.LOADED_BY),
                        "none")),
                "configured",
                String.valueOf(ServiceLoadedFeature.configured()));
    }

}
