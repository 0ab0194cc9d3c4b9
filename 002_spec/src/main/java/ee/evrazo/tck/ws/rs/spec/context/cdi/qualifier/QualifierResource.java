/*
 * Serves JSON endpoints under /qualifier that report the JAX-RS context objects a resource
 * receives through different injection styles: fields marked @Inject @Context, plain @Inject
 * fields, a @Context setter, lookups through Instance with the Context literal, and an unannotated
 * Application method parameter. Each endpoint gathers the objects into a map keyed by injection
 * style, so a client can compare the styles side by side. Application objects are compared only
 * through their "instance.id" property, reduced to a string by instanceId().
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Providers;
import jakarta.ws.rs.sse.Sse;

import java.util.HashMap;
import java.util.Map;

@Path("/qualifier")
public class QualifierResource {
    @Inject
    @Context
    Configuration qualifiedConfiguration;

    @Inject
    @Context
    HttpHeaders qualifiedHttpHeaders;

    @Inject
    @Context
    Providers qualifiedProviders;

    @Inject
    @Context
    Request qualifiedRequest;

    @Inject
    @Context
    ResourceContext qualifiedResourceContext;

    @Inject
    @Context
    ResourceInfo qualifiedResourceInfo;

    @Inject
    @Context
    SecurityContext qualifiedSecurityContext;

    @Inject
    @Context
    Sse qualifiedSse;

    @Inject
    @Context
    UriInfo qualifiedUriInfo;

    @Inject
    Configuration configuration;

    @Inject
    HttpHeaders httpHeaders;

    @Inject
    Providers providers;

    @Inject
    Request request;

    @Inject
    ResourceContext resourceContext;

    @Inject
    ResourceInfo resourceInfo;

    @Inject
    SecurityContext securityContext;

    @Inject
    Sse sse;

    @Inject
    UriInfo uriInfo;

    @Inject
    @Any
    Instance<Object> instance;

    /**
     * Qualified and unqualified Application injections that application() compares by instance.id.
     */
    @Inject
    @Context
    Application qualifiedApplication;

    @Inject
    Application application;

    /**
     * Injected by its concrete type; both endpoints that read it check for null before calling
     * instanceId() on it.
     */
    @Inject
    QualifierApplication subclass;

    private UriInfo setterUriInfo;

    /**
     * Setter injection with the qualifier; setter() reads back what was stored here.
     */
    @Inject
    @Context
    public void setSetterUriInfo(UriInfo setterUriInfo) {
        this.setterUriInfo = setterUriInfo;
    }

    @GET
    @Path("/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, QualifierDescriptor> fields() {
        // Both entries pass the same nine types in the same order, so the two descriptors line up
        // field for field.
        Map<String, QualifierDescriptor> result = new HashMap<>();
        result.put("qualified", QualifierDescriptor.of(
                qualifiedConfiguration,
                qualifiedHttpHeaders,
                qualifiedProviders,
                qualifiedRequest,
                qualifiedResourceContext,
                qualifiedResourceInfo,
                qualifiedSecurityContext,
                qualifiedSse,
                qualifiedUriInfo
        ));
        result.put("default", QualifierDescriptor.of(
                configuration,
                httpHeaders,
                providers,
                request,
                resourceContext,
                resourceInfo,
                securityContext,
                sse,
                uriInfo
        ));
        return result;
    }

    @GET
    @Path("/literal")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, QualifierDescriptor> literal() {
        Map<String, QualifierDescriptor> result = new HashMap<>();
        result.put("default", QualifierDescriptor.of(
                configuration,
                httpHeaders,
                providers,
                request,
                resourceContext,
                resourceInfo,
                securityContext,
                sse,
                uriInfo
        ));
        // Resolves each of the nine types through Instance on every call instead of from a field,
        // in the same order as the "default" entry.
        result.put("literal", QualifierDescriptor.of(
                select(Configuration.class),
                select(HttpHeaders.class),
                select(Providers.class),
                select(Request.class),
                select(ResourceContext.class),
                select(ResourceInfo.class),
                select(SecurityContext.class),
                select(Sse.class),
                select(UriInfo.class)
        ));
        return result;
    }

    @GET
    @Path("/literal/application")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> literalApplication() {
        Map<String, String> result = new HashMap<>();
        result.put("subclass", subclass == null ? null : subclass.instanceId());
        // Programmatic lookup of Application with the Context qualifier, reduced to instance.id so
        // it can be set against the injected subclass.
        result.put("literal", instanceId(select(Application.class)));
        return result;
    }

    @GET
    @Path("/setter")
    @Produces(MediaType.TEXT_PLAIN)
    public String setter() {
        // Returns the current request's path, or null when the setter was never called.
        return setterUriInfo == null ? null : setterUriInfo.getPath();
    }

    @GET
    @Path("/application")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> application(Application parameter) {
        Map<String, String> result = new HashMap<>();
        result.put("qualified", instanceId(qualifiedApplication));
        result.put("default", instanceId(application));
        result.put("subclass", subclass == null ? null : subclass.instanceId());
        result.put("parameter", instanceId(parameter));
        return result;
    }

    private <T> T select(Class<T> type) {
        // Instance.get() throws if no bean or more than one bean matches the type and qualifier,
        // so each lookup in literal() must resolve to exactly one bean.
        return instance.select(type, Context.Literal.INSTANCE).get();
    }

    private static String instanceId(Application application) {
        // A null Application yields null, while an Application lacking the property yields the
        // text "null" through String.valueOf.
        return application == null ? null : String.valueOf(application.getProperties().get(WebXmlApplication.INSTANCE_ID));
    }
}
