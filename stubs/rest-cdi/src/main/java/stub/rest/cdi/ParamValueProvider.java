/*
 * Stand-in: takes a @BeanParam resource method parameter whose class is a bean from CDI, which
 * injects its @Inject @QueryParam members, and gives an unannotated Application parameter the
 * application.
 */
package stub.rest.cdi;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.core.Application;

import java.util.function.Function;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

public class ParamValueProvider implements ValueParamProvider {

    @Override
    public Function<ContainerRequest, ?> getValueProvider(final Parameter parameter) {
        final Class<?> type = parameter.getRawType();
        if (parameter.getSource() == Parameter.Source.ENTITY && type == Application.class) {
            return request -> ContextBridge.get(Application.class);
        }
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
