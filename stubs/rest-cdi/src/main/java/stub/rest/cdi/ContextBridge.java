/*
 * Stand-in: hands the Jakarta REST context objects of the running Jersey application to the beans
 * of RestCdiExtension. Jersey loads it as a forced auto-discoverable in every application.
 */
package stub.rest.cdi;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.RuntimeType;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Providers;
import jakarta.ws.rs.sse.Sse;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.glassfish.jersey.innate.inject.BlindBinder;
import org.glassfish.jersey.internal.inject.InjectionManagerSupplier;
import org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

@Priority(1)
public class ContextBridge implements ForcedAutoDiscoverable {

    private static volatile Holder server;

    /** The client whose request filters run on this thread, if any. */
    private static final ThreadLocal<ClientHolder> CLIENT = new ThreadLocal<>();

    @Override
    public void configure(final FeatureContext context) {
        if (context.getConfiguration().getRuntimeType() == RuntimeType.CLIENT) {
            context.register(ClientHolder.class);
        } else {
            context.register(Holder.class);
            context.register(ProxyValidationInterceptor.class);
            context.register(new BlindBinder() {
                @Override
                protected void configure() {
                    bind(new ParamValueProvider()).to(ValueParamProvider.class);
                }
            });
        }
    }

    /** The context object of the given type: the running client's, while its filters run, else the server's. */
    static Object get(final Class<?> type) {
        final ClientHolder client = CLIENT.get();
        if (client != null && type == Configuration.class) {
            return client.configuration;
        }
        if (client != null && type == Providers.class) {
            return client.providers;
        }
        if (server == null) {
            throw new IllegalStateException("No Jakarta REST application has started");
        }
        return server.get(type);
    }

    /** Makes a client's Configuration and Providers the ones of this thread while its filters run. */
    @Priority(Integer.MIN_VALUE)
    public static class ClientHolder implements ClientRequestFilter, ClientResponseFilter {
        Configuration configuration;
        Providers providers;

        @Override
        public void filter(final ClientRequestContext requestContext) {
            configuration = requestContext.getConfiguration();
            providers = ((InjectionManagerSupplier) requestContext).getInjectionManager().getInstance(Providers.class);
            CLIENT.set(this);
        }

        @Override
        public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext) {
            CLIENT.remove();
        }
    }

    /** Jersey injects its context proxies into this provider, which is created once. */
    public static class Holder implements ContainerRequestFilter {
        @Context Configuration configuration;
        @Context HttpHeaders httpHeaders;
        @Context Providers providers;
        @Context Request request;
        @Context ResourceContext resourceContext;
        @Context ResourceInfo resourceInfo;
        @Context SecurityContext securityContext;
        @Context Sse sse;
        @Context UriInfo uriInfo;
        @Context HttpServletResponse httpServletResponse;
        @Context Application application;

        /** The field of each context type, which Jersey fills after construction. */
        private static final Map<Class<?>, Field> FIELDS = Arrays.stream(Holder.class.getDeclaredFields())
            .filter(field -> field.isAnnotationPresent(Context.class))
            .collect(Collectors.toMap(Field::getType, Function.identity()));

        public Holder() {
            server = this;
        }

        Object get(final Class<?> type) {
            final Field field = FIELDS.get(type);
            if (field == null) {
                throw new IllegalArgumentException(type.getName());
            }
            try {
                return field.get(this);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void filter(final ContainerRequestContext requestContext) {
        }
    }
}
