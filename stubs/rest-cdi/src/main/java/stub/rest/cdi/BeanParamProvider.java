/*
 * Stand-in: takes a @BeanParam resource method parameter whose class is a bean from CDI, which
 * injects its @Inject @QueryParam members.
 */
package stub.rest.cdi;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;

import java.util.function.Function;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

public class BeanParamProvider implements ValueParamProvider {

    @Override
    public Function<ContainerRequest, ?> getValueProvider(final Parameter parameter) {
        final Class<?> type = parameter.getRawType();
        if (parameter.getSource() != Parameter.Source.BEAN_PARAM) {
            return null;
        }
        final Instance<?> bean = CDI.current().select(type);
        return bean.isResolvable() ? request -> bean.get() : null;
    }

    @Override
    public PriorityType getPriority() {
        return Priority.HIGH;
    }
}
