/*
 * Response filter that is also a root resource at /resource-provider returning fixed text. Each
 * instance stamps its id under HEADER, and the scope test checks the default scope given to this
 * combined provider and resource.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

/**
 * Filter with no bean-defining annotation that is also a resource.
 */
@Provider
@Path("/resource-provider")
public class ResourceProviderFilter extends InstanceIdFilter {

    public static final String HEADER = "resource-provider-instance";

    public ResourceProviderFilter() {
        super(HEADER);
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get() {
        return "resource-provider";
    }
}
