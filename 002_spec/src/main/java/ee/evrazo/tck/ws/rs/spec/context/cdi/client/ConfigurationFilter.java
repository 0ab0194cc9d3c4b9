/*
 * Writes a description of the runtime it is running in into a header. As a client request filter
 * it sets client-runtime on outgoing requests, and as a container response filter it sets
 * server-runtime on responses. The description comes from the injected Configuration and
 * Providers. When the same instance is registered in several clients and on the server, the header
 * shows whose configuration the filter saw on each call.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import jakarta.inject.Inject;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;

import java.util.Objects;

/**
 * Records the runtime, configuration name and context resolver name available through {@link Configuration} and {@link Providers}.
 */
@Provider
public class ConfigurationFilter implements ClientRequestFilter, ContainerResponseFilter {
    public static final String CLIENT_NAME = "ee.evrazo.tck.ws.rs.spec.context.cdi.client.name";
    public static final String CLIENT_HEADER = "client-runtime";
    public static final String SERVER_HEADER = "server-runtime";

    @Inject
    Configuration configuration;

    @Inject
    Providers providers;

    @Override
    public void filter(ClientRequestContext requestContext) {
        // putSingle replaces any earlier value, so each request carries exactly one description.
        requestContext.getHeaders().putSingle(CLIENT_HEADER, describe());
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        responseContext.getHeaders().putSingle(SERVER_HEADER, describe());
    }

    private String describe() {
        ContextResolver<NameResolver.Name> resolver = providers.getContextResolver(NameResolver.Name.class,
                MediaType.WILDCARD_TYPE);
        // Joins the runtime type, the name property and the resolver's name with colons, using
        // "none" for a missing property or resolver. For example, a client built with name
        // "produced" and NameResolver("produced") gives "CLIENT:produced:produced", and the server
        // with neither gives "SERVER:none:none".
        return "%s:%s:%s".formatted(configuration.getRuntimeType(),
                Objects.requireNonNullElse(configuration.getProperty(CLIENT_NAME), "none"),
                resolver == null ? "none" : resolver.getContext(NameResolver.Name.class).value());
    }
}
