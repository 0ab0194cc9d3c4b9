/*
 * Records which constructor built the feature instance that the runtime configured, and counts
 * configure calls across all instances. The no-argument constructor marks the instance
 * "service-loader" and the injecting constructor marks it "cdi". configure bumps a shared static
 * counter and publishes the marker as a configuration property, so a resource can later read back
 * both values.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.services;

import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.util.concurrent.atomic.AtomicInteger;

@Provider
public class ServiceLoadedFeature implements Feature {

    public static final String LOADED_BY = "ee.evrazo.tck.ws.rs.spec.context.cdi.services.loaded-by";

    /**
     * Static, so every instance in this class loader adds to the same count; two registrations of
     * the feature would show up as 2.
     */
    private static final AtomicInteger CONFIGURED = new AtomicInteger();

    private final String loadedBy;

    public ServiceLoadedFeature() {
        this.loadedBy = "service-loader";
    }

    /**
     * A constructor with a CDI injection point. This must not be used for the
     * feature instance installed by {@link java.util.ServiceLoader}.
     *
     * @param beanContainer bean container
     */
    @Inject
    public ServiceLoadedFeature(BeanContainer beanContainer) {
        this.loadedBy = "cdi";
    }

    @Override
    public boolean configure(FeatureContext context) {
        CONFIGURED.incrementAndGet();
        context.property(LOADED_BY, loadedBy);
        return true;
    }

    public static int configured() {
        return CONFIGURED.get();
    }

}
