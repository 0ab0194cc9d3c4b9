/*
 * Response filter with no bean-defining annotation that stamps its instance id under HEADER, so
 * tests can check the default scope CDI gives it.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.ws.rs.ext.Provider;

/**
 * Filter with no bean-defining annotation.
 */
@Provider
public class DefaultScopeFilter extends InstanceIdFilter {

    public static final String HEADER = "default-scope-instance";

    public DefaultScopeFilter() {
        super(HEADER);
    }
}
