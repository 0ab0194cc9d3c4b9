/*
 * Response filter marked @Dependent; it stamps its instance id under the dependent-scope-instance
 * header so tests can read its scope and check instance reuse.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import jakarta.enterprise.context.Dependent;
import jakarta.ws.rs.ext.Provider;

/**
 * {@link Dependent} Filter.
 */
@Provider
@Dependent
public class DependentScopeFilter extends InstanceIdFilter {

    public static final String HEADER = "dependent-scope-instance";

    public DependentScopeFilter() {
        super(HEADER);
    }
}
