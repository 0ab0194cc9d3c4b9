/*
 * A ContextResolver that returns a Name wrapping the fixed string given at construction, whatever
 * type is requested. ConfigurationFilter reads this value to tell whose providers it sees.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import jakarta.ws.rs.ext.ContextResolver;

/**
 * Supplies a named context resolved by filters and providers.
 */
public class NameResolver implements ContextResolver<NameResolver.Name> {
    private final String name;

    public NameResolver(String name) {
        this.name = name;
    }

    @Override
    public Name getContext(Class<?> type) {
        return new Name(name);
    }

    public record Name(String value) {
    }
}
