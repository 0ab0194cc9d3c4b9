/*
 * Stand-in: hands the Jakarta REST context objects of the running Jersey application to the beans
 * of RestCdiExtension. Jersey loads it as a forced auto-discoverable in every application. On the
 * server it also registers the deployment's features listed for java.util.ServiceLoader, keeps the
 * configuration that dynamic features build for each resource method, and lets resource methods
 * take unannotated context parameters.
 */
package stub.rest.cdi;

import jakarta.annotation.Priority;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.RuntimeType;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Providers;
import jakarta.ws.rs.sse.Sse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.glassfish.jersey.innate.inject.BlindBinder;
import org.glassfish.jersey.internal.inject.InjectionManagerSupplier;
import org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable;
import org.glassfish.jersey.model.internal.CommonConfig;
import org.glassfish.jersey.model.internal.ComponentBag;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

@Priority(1)
public class ContextBridge implements ForcedAutoDiscoverable {

    private static volatile Holder server;

    /** The client whose request filters run on this thread, if any. */
    private static final ThreadLocal<ClientHolder> CLIENT = new ThreadLocal<>();

    /** The configuration of each resource method, with the properties its dynamic features set. */
    private static final Map<Method, Configuration> METHOD_CONFIGURATIONS = new ConcurrentHashMap<>();

    @Override
    public void configure(final FeatureContext context) {
        if (context.getConfiguration().getRuntimeType() == RuntimeType.CLIENT) {
            context.register(ClientHolder.class);
        } else {
            context.register(Holder.class);
            context.register(ProxyValidationInterceptor.class);
            context.register(MethodConfigurations.class);
            context.register(SuspendingModelProcessor.class);
            context.register(new BlindBinder() {
                @Override
                protected void configure() {
                    bind(ParamValueProvider.class).to(ValueParamProvider.class)
                        .to(ResourceMethodInvocationHandlerProvider.class).in(Singleton.class);
                }
            });
            // Jersey counts each unannotated parameter as an entity parameter and rejects a method
            // with several; ParamValueProvider gives the context ones their values instead.
            context.property(ServerProperties.RESOURCE_VALIDATION_IGNORE_ERRORS, true);
            registerLoadedFeatures(context);
        }
    }

    /**
     * Registers the instances of the deployment's features that ServiceLoader finds. A class
     * registration of the same feature, such as a scanned @Provider, gives way to the instance.
     */
    private static void registerLoadedFeatures(final FeatureContext context) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final CommonConfig config = (CommonConfig) context.getConfiguration();
        ServiceLoader.load(Feature.class, loader).stream()
            .filter(feature -> feature.type().getClassLoader() == loader)
            .forEach(feature -> {
                try {
                    unregister(config, feature.type());
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                context.register(feature.get());
            });
    }

    /** Removes a class registration, which Jersey's configuration has no method for. */
    private static void unregister(final CommonConfig config, final Class<?> type) throws ReflectiveOperationException {
        final ComponentBag bag = config.getComponentBag();
        ((Collection<?>) field(ComponentBag.class, "classes").get(bag)).remove(type);
        ((Map<?, ?>) field(ComponentBag.class, "models").get(bag)).remove(type);
        final Field featureClass = field(Class.forName(CommonConfig.class.getName() + "$FeatureRegistration"), "featureClass");
        final Iterator<?> registrations = ((Collection<?>) field(CommonConfig.class, "newFeatureRegistrations").get(config)).iterator();
        while (registrations.hasNext()) {
            if (featureClass.get(registrations.next()) == type) {
                registrations.remove();
            }
        }
    }

    private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The context object of the given type: the running client's, while its filters run, else the
     * server's; the server's Configuration is that of the matched resource method, if any.
     */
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
        if (type == Configuration.class) {
            final Method method = server.resourceInfo.getResourceMethod();
            final Configuration configuration = method == null ? null : METHOD_CONFIGURATIONS.get(method);
            if (configuration != null) {
                return configuration;
            }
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

    /** Keeps the configuration that Jersey hands the dynamic features of each resource method. */
    public static class MethodConfigurations implements DynamicFeature {
        @Override
        public void configure(final ResourceInfo resourceInfo, final FeatureContext context) {
            METHOD_CONFIGURATIONS.put(resourceInfo.getResourceMethod(), context.getConfiguration());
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
        @Context ServletConfig servletConfig;
        @Context ServletContext servletContext;
        @Context HttpServletRequest httpServletRequest;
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
