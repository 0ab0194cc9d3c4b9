/*
 * Response filter marked @Singleton; it stamps its instance id under the singleton-scope-instance
 * header for the scope and instance-reuse tests.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.inject.Singleton;
import jakarta.ws.rs.ext.Provider;

/**
 * {@link Singleton} Filter.
 */
@Provider
@Singleton
public class SingletonScopeFilter extends InstanceIdFilter {

    public static final String HEADER = "singleton-scope-instance";

    public SingletonScopeFilter() {
        super(HEADER);
    }
}
