/*
 * A dynamic feature that sets a configuration property only on RequestResource's configured()
 * method, so that method sees the value and its sibling methods do not.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

@Provider
public class ConfigurationFeature implements DynamicFeature {
    public static final String PROPERTY = "ee.evrazo.tck.ws.rs.spec.context.cdi.request.property";

    @Override
    public void configure(final ResourceInfo resourceInfo, final FeatureContext context) {
        // Matches on class and method name; RequestResource.unconfigured() fails the name check
        // and sees no property, which RequestResource.property() reports as "none".
        if (RequestResource.class.equals(resourceInfo.getResourceClass()) &&
                "configured".equals(resourceInfo.getResourceMethod().getName())) {
            context.property(PROPERTY, "configured");
        }
    }
}
