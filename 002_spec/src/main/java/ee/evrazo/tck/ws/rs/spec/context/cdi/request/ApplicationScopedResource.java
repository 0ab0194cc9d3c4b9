/*
 * Application-scoped resource whose one instance serves every request, echoing the current path
 * and "test-header" so a test can check that injected UriInfo and HttpHeaders follow each request.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;

@ApplicationScoped
@Path("/application-scoped")
public class ApplicationScopedResource {
    @Inject
    UriInfo uriInfo;

    @Inject
    HttpHeaders httpHeaders;

    @GET
    @Path("/{name}")
    @Produces(MediaType.TEXT_PLAIN)
    public String get() {
        // For a request to /application-scoped/first with test-header "first" this yields
        // "/application-scoped/first:first"; a stale proxy would repeat an earlier request's
        // values.
        return "%s:%s".formatted(uriInfo.getPath(), httpHeaders.getHeaderString("test-header"));
    }
}
