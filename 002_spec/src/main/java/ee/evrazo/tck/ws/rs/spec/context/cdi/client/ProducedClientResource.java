/*
 * Serves endpoints that make the injected Client, and a second client built here, call back into
 * /echo. That endpoint returns the client-runtime header that ConfigurationFilter added to the
 * outgoing request. produced also reports the producer's call count, and shared compares the two
 * clients while they use the same injected filter instance.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;

/**
 * Exposes produced clients to the CDI TCK.
 */
@Path("/produced-client")
public class ProducedClientResource {
    @Inject
    Client client;

    @Inject
    ClientBuilderProducer producer;

    @Inject
    ConfigurationFilter configurationFilter;

    @Inject
    UriInfo uriInfo;

    @Inject
    HttpHeaders httpHeaders;

    @GET
    @Path("/echo")
    @Produces(MediaType.TEXT_PLAIN)
    public String echo() {
        // This is null when the calling client had no ConfigurationFilter to set the header.
        return httpHeaders.getHeaderString(ConfigurationFilter.CLIENT_HEADER);
    }

    @GET
    @Path("/produced")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> produced() {
        // Map.of evaluates its arguments left to right, so the count is read after the call
        // through the injected client has completed.
        return Map.of("echo", call(client), "count", String.valueOf(producer.count()));
    }

    @GET
    @Path("/shared")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> shared() {
        // The same injected filter instance is registered here as in the producer, but with the
        // name "second". try-with-resources closes this client after both calls, while the
        // injected client stays open.
        try (Client second = ClientBuilder.newBuilder()
                                          .property(ConfigurationFilter.CLIENT_NAME, "second")
                                          .register(configurationFilter)
                                          .register(new NameResolver("second"))
                                          .build()) {
            return Map.of("produced", call(client), "second", call(second));
        }
    }

    private String call(Client invoker) {
        return invoker.target(uriInfo.getBaseUriBuilder().path("produced-client/echo"))
                      .request(MediaType.TEXT_PLAIN_TYPE)
                      .get(String.class);
    }
}
