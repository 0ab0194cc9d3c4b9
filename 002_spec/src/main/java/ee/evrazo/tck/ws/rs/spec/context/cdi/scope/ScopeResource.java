/*
 * Root resource at /scopes that reports the CDI scope of a named class. It also offers a trivial
 * /instance endpoint, whose responses carry the filters' instance-id headers. The class is loaded
 * without running its static initializers.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

@Path("/scopes")
public class ScopeResource {

    @Inject
    BeanContainer beanContainer;

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String scope(@QueryParam("type") final String type) throws ClassNotFoundException {
        // Resolves the bean for the named class and reports its scope annotation
        final Class<?> beanType = Class.forName(type, false, ScopeResource.class.getClassLoader());
        // getBeans lists the candidate beans for the type with no qualifiers, and resolve picks
        // one, returning null for an empty set, which is reported as the text "none".
        final Bean<?> bean = beanContainer.resolve(beanContainer.getBeans(beanType));
        return bean == null ? "none" : bean.getScope().getName();
    }

    @GET
    @Path("/instance")
    @Produces(MediaType.TEXT_PLAIN)
    public String instance() {
        return "instance";
    }
}
