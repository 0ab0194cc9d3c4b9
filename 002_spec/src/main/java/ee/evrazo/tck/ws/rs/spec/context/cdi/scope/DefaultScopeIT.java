/*
 * Checks, from outside the container, which CDI scope each deployed JAX-RS class gets with or
 * without a bean-defining annotation, and whether provider instances persist across requests. Each
 * scope test calls assertScope, which asks ScopeResource's /scopes endpoint for the scope class
 * name of a given type and compares it to the expected annotation. singleInstance instead makes
 * two requests to /scopes/instance and compares the instance-id headers that the InstanceIdFilter
 * subclasses stamp on each response. Equal values mean the same filter object served both
 * requests. A single static client is created before all tests and closed after them.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Singleton;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.container.annotation.ArquillianTest;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

@ArquillianTest
@Tag("cdi")
class DefaultScopeIT {

    /**
     * One client for all tests in the class; it is opened in createClient and closed in
     * closeClient.
     */
    private static Client client;

    /**
     * Base URI of the deployed archive, injected by Arquillian; generateUri builds every request
     * URI from it.
     */
    @ArquillianResource
    private URI baseUri;

    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        // The base class InstanceIdFilter is packaged alongside its four subclasses.
        // ScopeApplication declares no resource methods, which is the case applicationDefaultScope
        // checks.
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-scope.war")
                .addClasses(
                        ScopeApplication.class,
                        ScopeResource.class,
                        InstanceIdFilter.class,
                        DefaultScopeFilter.class,
                        SingletonScopeFilter.class,
                        DependentScopeFilter.class,
                        ResourceProviderFilter.class);
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // Skips closing when createClient never assigned a client.
        if (client != null) {
            client.close();
        }
    }

    @BeforeEach
    void logStartTest(final TestInfo testInfo) {
        TestUtil.logMsg("STARTING TEST : %s".formatted(testInfo.getDisplayName()));
    }

    @AfterEach
    void logFinishTest(final TestInfo testInfo) {
        TestUtil.logMsg("FINISHED TEST : %s".formatted(testInfo.getDisplayName()));
    }

    /**
     * @test.name Verify an @ApplicationPath Application with no bean-defining annotation is @ApplicationScoped by
     *            default
     * @test.assertion If the application class is not itself a resource, the implementation will detect this and take
     *                 the default scope to be `@ApplicationScoped`.
     */
    @Test
    void applicationDefaultScope() {
        assertScope(ApplicationScoped.class, ScopeApplication.class);
    }

    /**
     * @test.name Verify a resource class with no bean-defining annotation is @RequestScoped by default
     * @test.assertion If the resource class has no bean-defining annotation it will be implicitly treated as
     *                 `@RequestScoped`.
     */
    @Test
    void resourceDefaultScope() {
        assertScope(RequestScoped.class, ScopeResource.class);
    }

    /**
     * @test.name Verify a provider instance with no bean-defining annotation is @ApplicationScoped by default
     * @test.assertion If an implementation of `ClientRequestFilter`, `ClientResponseFilter`, `ContainerRequestFilter`,
     *                 `ContainerResponseFilter`, `ExceptionMapper`, `MessageBodyReader`, `MessageBodyWriter`,
     *                 `ParamConverterProvider` or `ReaderInterceptor` has no bean-defining annotation it will be
     *                 implicitly treated as `@ApplicationScoped` unless it is itself a resource in which case it will be
     *                 treated as `@RequestScoped`.
     */
    @Test
    void providerDefaultScope() {
        assertScope(ApplicationScoped.class, DefaultScopeFilter.class);
    }

    /**
     * @test.name Verify resource that is also a provider with no bean-defining annotation is @RequestScoped by
     *            default
     * @test.assertion If an implementation of `ClientRequestFilter`, `ClientResponseFilter`, `ContainerRequestFilter`,
     *                 `ContainerResponseFilter`, `ExceptionMapper`, `MessageBodyReader`, `MessageBodyWriter`,
     *                 `ParamConverterProvider` or `ReaderInterceptor` has no bean-defining annotation it will be
     *                 implicitly treated as `@ApplicationScoped` unless it is itself a resource in which case it will be
     *                 treated as `@RequestScoped`.
     */
    @Test
    void resourceProviderDefaultScope() {
        // ResourceProviderFilter carries both @Provider and @Path, so this expects the resource
        // default of @RequestScoped to apply to it rather than the provider default.
        assertScope(RequestScoped.class, ResourceProviderFilter.class);
    }

    /**
     * @test.name Verify provider declared with @Singleton is scoped as @Singleton
     * @test.assertion Providers with explicit `@Singleton` scope must be instantiated once per JAX-RS application and
     *                 exist for the duration of the JAX-RS application
     */
    @Test
    void singletonProviderScope() {
        assertScope(Singleton.class, SingletonScopeFilter.class);
    }

    /**
     * @test.name Verify provider declared with @Dependent is scoped as @Dependent
     * @test.assertion If the scope of a provider is `@Dependent` then a new provider instance will be created for each
     *                 injection point and destroyed when the resource is destroyed or when the object into which it is
     *                 injected is destroyed.
     */
    @Test
    void dependentProviderScope() {
        assertScope(Dependent.class, DependentScopeFilter.class);
    }

    /**
     * @test.name Verify each request is handled by the same instance of the providers
     * @test.assertion If the scope of a provider is `@Dependent` then a new provider instance will be created for each
     *                 injection point and destroyed when the resource is destroyed or when the object into which it is
     *                 injected is destroyed.
     */
    @Test
    void singleInstance() {
        // Two separate GETs; the filters run on each response, so their headers record which
        // instance handled each request.
        final MultivaluedMap<String, String> headers1 = getInstanceHeaders();
        final MultivaluedMap<String, String> headers2 = getInstanceHeaders();

        // assertAll runs all three checks and reports every mismatching header, not only the first
        // one.
        Assertions.assertAll(
                () -> assertSameInstance(headers1, headers2, DefaultScopeFilter.HEADER),
                () -> assertSameInstance(headers1, headers2, SingletonScopeFilter.HEADER),
                () -> assertSameInstance(headers1, headers2, DependentScopeFilter.HEADER));
    }

    /**
     * Sends GET /scopes?type=<fully qualified class name> and expects the plain-text scope class
     * name back. For example, DefaultScopeFilter should give
     * jakarta.enterprise.context.ApplicationScoped, while a reply of "none" means no bean was
     * resolved for the type.
     */
    private void assertScope(final Class<?> expectedScope, final Class<?> type) {
        try (final Response response = client
                .target(generateUri("scopes"))
                .queryParam("type", type.getName())
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get()) {
            // The body is read before the status is asserted so that a failing reply's text
            // becomes the failure message.
            final String scopeName = response.readEntity(String.class);
            Assertions.assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), scopeName);
            // The message supplier is only evaluated on mismatch.
            Assertions.assertEquals(
                    expectedScope.getName(),
                    scopeName,
                    () -> "%s is not @%s".formatted(type.getSimpleName(), expectedScope.getSimpleName()));
        }
    }

    /**
     * Returns the response headers of one GET to /scopes/instance as a copy, so the map stays
     * usable after the try block closes the response; the body only serves as a failure message.
     */
    private MultivaluedMap<String, String> getInstanceHeaders() {
        try (final Response response = client
                .target(generateUri("scopes/instance"))
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get()) {
            final String result = response.readEntity(String.class);
            Assertions.assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), result);

            // Instance headers
            return new MultivaluedHashMap<>(response.getStringHeaders());
        }
    }

    /**
     * Appends a relative path to baseUri; for example, "scopes/instance" gives the deployment root
     * followed by /scopes/instance.
     */
    private URI generateUri(final String path) {
        return UriBuilder.fromUri(baseUri).path(path).build();
    }

    /**
     * Requires the header on the first response, then requires the second response to carry the
     * identical id.
     */
    private static void assertSameInstance(
            final MultivaluedMap<String, String> headers1,
            final MultivaluedMap<String, String> headers2,
            final String header) {
        final String instance1 = headers1.getFirst(header);
        // Without this check, a header missing from both responses would pass, since assertEquals
        // treats two nulls as equal.
        Assertions.assertNotNull(instance1, () -> "Header %s not found, the filter was not invoked".formatted(header));
        Assertions.assertEquals(
                instance1,
                headers2.getFirst(header),
                () -> "Header %s differs between requests, a new provider instance was used".formatted(header));
    }
}
