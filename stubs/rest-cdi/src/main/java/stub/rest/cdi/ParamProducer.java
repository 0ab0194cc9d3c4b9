/*
 * Stand-in: the values of @Inject @QueryParam members in the Jakarta REST CDI integration.
 */
package stub.rest.cdi;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.UriInfo;

@Dependent
public class ParamProducer {

    /** The first value of the query parameter that the injection point names, or null. */
    @Produces
    @QueryParam("")
    String queryParam(final InjectionPoint injectionPoint) {
        final String name = injectionPoint.getQualifiers().stream()
            .filter(QueryParam.class::isInstance).map(q -> ((QueryParam) q).value()).findFirst().orElseThrow();
        return ((UriInfo) ContextBridge.get(UriInfo.class)).getQueryParameters().getFirst(name);
    }
}
