/*
 * Response filter that copies the current request's path, "test-header" value and matched resource
 * method name into response headers. The values come from injected UriInfo, HttpHeaders and
 * ResourceInfo, so the tests can see whether a filter instance serving several requests gets
 * objects tied to each one.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

@Provider
public class EchoFilter implements ContainerResponseFilter {
    public static final String PATH = "echo-path";
    public static final String HEADER = "echo-header";
    public static final String METHOD = "echo-method";

    /**
     * One filter instance handles requests to different resources, so these injected objects must
     * resolve to whichever request is being filtered.
     */
    @Inject
    UriInfo uriInfo;

    @Inject
    HttpHeaders httpHeaders;

    @Inject
    ResourceInfo resourceInfo;

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) {
        responseContext.getHeaders().putSingle(PATH, uriInfo.getPath());
        responseContext.getHeaders().putSingle(HEADER, httpHeaders.getHeaderString("test-header"));
        // Throws if no resource method matched; every request in RequestContextIT reaches one.
        responseContext.getHeaders().putSingle(METHOD, resourceInfo.getResourceMethod().getName());
    }
}
