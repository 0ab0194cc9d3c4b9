/*
 * Stand-in: the Jakarta REST CDI integration that the served Jersey lacks. It makes the
 * deployment's resources, providers and applications beans with their default scopes, makes
 * @QueryParam a qualifier for ParamProducer, and adds beans for the context types and Application,
 * qualified @Default and @Context.
 */
package stub.rest.cdi;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Typed;
import jakarta.enterprise.inject.spi.AfterBeanDiscovery;
import jakarta.enterprise.inject.spi.BeforeBeanDiscovery;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.enterprise.inject.spi.ProcessAnnotatedType;
import jakarta.enterprise.inject.spi.configurator.AnnotatedTypeConfigurator;
import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.enterprise.util.Nonbinding;
import jakarta.inject.Inject;
import jakarta.inject.Scope;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;
import jakarta.ws.rs.sse.Sse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class RestCdiExtension implements Extension {

    /** The resource listing the deployment's resource, provider and application classes. */
    public static final String TYPES = "META-INF/stub-rest-cdi.types";

    private static final List<Class<?>> CONTEXT_TYPES = List.of(Configuration.class, HttpHeaders.class,
            Providers.class, Request.class, ResourceContext.class, ResourceInfo.class, SecurityContext.class,
            Sse.class, UriInfo.class, HttpServletResponse.class, ServletConfig.class, ServletContext.class,
            HttpServletRequest.class);

    /** The qualifiers of the context beans and of the Application bean. */
    private static final Annotation[] QUALIFIERS = {Default.Literal.INSTANCE, Any.Literal.INSTANCE,
        Context.Literal.INSTANCE};

    void addRestTypes(@Observes final BeforeBeanDiscovery event) throws IOException {
        // The served API's @Context is no qualifier; the context beans and Application carry it.
        event.addQualifier(Context.class);
        // ParamProducer serves @Inject @QueryParam members; their value does not select the bean.
        event.configureQualifier(QueryParam.class).methods().forEach(m -> m.add(Nonbinding.Literal.INSTANCE));
        final ClassLoader loader = RestCdiExtension.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(TYPES)) {
            if (in == null) {
                return;
            }
            for (final String name : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .lines().filter(line -> !line.isBlank()).toList()) {
                final Class<?> type = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
                // Types with a scope are discovered already.
                if (Arrays.stream(type.getAnnotations()).noneMatch(a -> isScope(a.annotationType()))) {
                    event.addAnnotatedType(type, RestCdiExtension.class.getName() + ":" + name);
                }
            }
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    <T> void configure(@Observes final ProcessAnnotatedType<T> event) {
        final AnnotatedTypeConfigurator<T> type = event.configureAnnotatedType();
        final Class<T> javaClass = event.getAnnotatedType().getJavaClass();
        // A provider that is also a resource takes the resource default.
        final boolean provider = javaClass.isAnnotationPresent(Provider.class)
            && !javaClass.isAnnotationPresent(Path.class) || Application.class.isAssignableFrom(javaClass);
        if (isRestType(javaClass)
                && type.getAnnotated().getAnnotations().stream().noneMatch(a -> isScope(a.annotationType()))) {
            type.add(provider ? ApplicationScoped.Literal.INSTANCE : RequestScoped.Literal.INSTANCE);
        }
        // The Application bean is the application that Jersey runs, so its class is no Application bean.
        if (Application.class.isAssignableFrom(javaClass)) {
            type.add(new TypedLiteral(javaClass));
        }
        // The qualifier of an @Inject @QueryParam setter applies to its parameter.
        type.filterMethods(m -> m.isAnnotationPresent(Inject.class) && m.isAnnotationPresent(QueryParam.class))
            .forEach(m -> m.params().forEach(p -> p.add(m.getAnnotated().getAnnotation(QueryParam.class))));
    }

    void addBeans(@Observes final AfterBeanDiscovery event) {
        for (final Class<?> type : CONTEXT_TYPES) {
            // Alternatives, so that they win over other beans of their type, such as a servlet for ServletConfig
            // or the container's own ServletContext and HttpServletRequest.
            event.addBean().types(type, Object.class).qualifiers(QUALIFIERS)
                .scope(Dependent.class).beanClass(RestCdiExtension.class).alternative(true).priority(1)
                .createWith(context -> Proxy.newProxyInstance(RestCdiExtension.class.getClassLoader(),
                        new Class<?>[] {type}, (proxy, method, args) -> {
                            try {
                                final Object result = method.invoke(ContextBridge.get(type), args);
                                // The path relative to the base URI starts with a slash, where Jersey's has none.
                                return type == UriInfo.class && method.getName().equals("getPath")
                                    && !((String) result).startsWith("/") ? "/" + result : result;
                            } catch (final InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }));
        }
        event.addBean().types(Application.class, Object.class)
            .qualifiers(QUALIFIERS).scope(Dependent.class)
            .beanClass(RestCdiExtension.class).createWith(context -> ContextBridge.get(Application.class));
    }

    /** A resource, provider or application class, which the integration makes a bean. */
    public static boolean isRestType(final Class<?> type) {
        return type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)
            || Application.class.isAssignableFrom(type);
    }

    private static boolean isScope(final Class<? extends Annotation> annotation) {
        return annotation.isAnnotationPresent(NormalScope.class) || annotation.isAnnotationPresent(Scope.class);
    }

    @SuppressWarnings("all")
    private static final class TypedLiteral extends AnnotationLiteral<Typed> implements Typed {
        private final Class<?>[] value;

        TypedLiteral(final Class<?> type) {
            this.value = new Class<?>[] {type};
        }

        @Override
        public Class<?>[] value() {
            return value;
        }
    }
}
