/*
 * Base response filter that gives each object a random UUID when it is constructed and writes that
 * UUID to every response under a header name chosen by the subclass. Two responses carrying the
 * same value were therefore filtered by the same instance, and putSingle replaces any earlier
 * value for that header.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.util.UUID;

public abstract class InstanceIdFilter implements ContainerResponseFilter {

    private final String instanceId;
    private final String headerName;

    protected InstanceIdFilter(final String headerName) {
        this.instanceId = UUID.randomUUID().toString();
        this.headerName = headerName;
    }

    @Override
    public void filter(
            final ContainerRequestContext requestContext,
            final ContainerResponseContext responseContext) {
        responseContext.getHeaders().putSingle(headerName, instanceId);
    }
}
