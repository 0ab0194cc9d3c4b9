/*
 * Looks up the CDI bean for Client to report its scope, and uses the injected Client to call this
 * application's own echo endpoint.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;

/**
 * Exposes operations on the injected default client.
 */
@Path("/default-client")
@Produces(MediaType.TEXT_PLAIN)
public class DefaultClientResource {
    @Inject
    Client client;

    @Inject
    BeanContainer beanContainer;

    @Inject
    UriInfo uriInfo;

    @GET
    @Path("/scope")
    public String scope() {
        // resolve picks the single bean among the candidates and returns null when there are none,
        // which is reported as "none".
        Bean<?> bean = beanContainer.resolve(beanContainer.getBeans(Client.class));
        return bean == null ? "none" : bean.getScope().getName();
    }

    @GET
    @Path("/call")
    public String call() {
        // The target is built from the request's base URI, so the nested call reaches this
        // deployment's /echo wherever it is mounted; the test expects the returned "echo".
        return client.target(uriInfo.getBaseUriBuilder().path("default-client/echo"))
                     .request(MediaType.TEXT_PLAIN_TYPE)
                     .get(String.class);
    }

    @GET
    @Path("/echo")
    public String echo() {
        return "echo";
    }
}
