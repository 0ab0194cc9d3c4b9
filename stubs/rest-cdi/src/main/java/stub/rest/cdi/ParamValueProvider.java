/*
 * Stand-in: takes a @BeanParam resource method parameter whose class is a bean from CDI, which
 * injects its @Inject @QueryParam members, and gives an unannotated parameter of a context type the
 * context object: the application, a servlet object or the request's AsyncResponse. Jersey takes
 * such a parameter for the entity and fills only the last entity parameter of a method, so the
 * invocation handler fills the others.
 */
package stub.rest.cdi;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.core.Application;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.glassfish.jersey.server.AsyncContext;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

public class ParamValueProvider implements ValueParamProvider, ResourceMethodInvocationHandlerProvider {

    /** The types whose unannotated parameters take the context object instead of the entity. */
    private static final Set<Class<?>> CONTEXT_TYPES = Set.of(Application.class, ServletConfig.class,
            ServletContext.class, HttpServletRequest.class, HttpServletResponse.class);

    private final Provider<AsyncContext> asyncContext;

    @Inject
    public ParamValueProvider(final Provider<AsyncContext> asyncContext) {
        this.asyncContext = asyncContext;
    }

    @Override
    public Function<ContainerRequest, ?> getValueProvider(final Parameter parameter) {
        final Class<?> type = parameter.getRawType();
        if (isContextEntity(parameter)) {
            return request -> contextValue(type);
        }
        if (parameter.getSource() != Parameter.Source.BEAN_PARAM) {
            return null;
        }
        final Instance<?> bean = CDI.current().select(type);
        return bean.isResolvable() ? request -> bean.get() : null;
    }

    @Override
    public InvocationHandler create(final Invocable invocable) {
        final List<Parameter> parameters = invocable.getParameters();
        if (parameters.stream().filter(ParamValueProvider::isContextEntity).count() < 2) {
            return null;
        }
        return (target, method, args) -> {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null && isContextEntity(parameters.get(i))) {
                    args[i] = contextValue(parameters.get(i).getRawType());
                }
            }
            return method.invoke(target, args);
        };
    }

    private static boolean isContextEntity(final Parameter parameter) {
        return parameter.getSource() == Parameter.Source.ENTITY
            && (CONTEXT_TYPES.contains(parameter.getRawType()) || parameter.getRawType() == AsyncResponse.class);
    }

    private Object contextValue(final Class<?> type) {
        return type == AsyncResponse.class ? asyncContext.get() : ContextBridge.get(type);
    }

    @Override
    public PriorityType getPriority() {
        return Priority.HIGH;
    }
}
