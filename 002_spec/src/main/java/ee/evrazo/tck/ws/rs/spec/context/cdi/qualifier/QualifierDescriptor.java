/*
 * Reduces nine context objects to one flag each, true where the object is not null, so a resource
 * can return what was injected as JSON and a test can compare it with a single all-true value.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Providers;
import jakarta.ws.rs.sse.Sse;

/**
 * Tells, for each of the nine context types, whether an object of it was injected; returned as
 * JSON by QualifierResource.
 */
public record QualifierDescriptor(boolean configuration, boolean httpHeaders, boolean providers,
        boolean request, boolean resourceContext, boolean resourceInfo, boolean securityContext,
        boolean sse, boolean uriInfo) {

    /**
     * Parameters follow the record's component order; the record keeps only flags, never the
     * objects themselves.
     */
    public static QualifierDescriptor of(Configuration configuration, HttpHeaders httpHeaders, Providers providers,
            Request request, ResourceContext resourceContext, ResourceInfo resourceInfo,
            SecurityContext securityContext, Sse sse, UriInfo uriInfo) {
        // Any non-null argument counts as injected, whatever its state.
        return new QualifierDescriptor(configuration != null, httpHeaders != null, providers != null,
                request != null, resourceContext != null, resourceInfo != null, securityContext != null,
                sse != null, uriInfo != null);
    }
}
