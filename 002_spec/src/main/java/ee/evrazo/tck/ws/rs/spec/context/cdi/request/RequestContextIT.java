/*
 * Deploys the request package and checks that request-specific objects injected into
 * application-scoped beans, providers and asynchronous resource methods follow the request in
 * progress. Each call sends a distinct "test-header" value and checks the response body and the
 * headers EchoFilter adds. One client, created before the first test and closed after the last,
 * serves every test. assertEntity and assertEcho buffer the entity so both can read one response.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.container.annotation.ArquillianTest;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

@ArquillianTest
@Tag("cdi")
class RequestContextIT {
    private static Client client;

    @ArquillianResource
    private URI baseUri;

    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        // Adds every class of the request package so EchoFilter and ConfigurationFeature are
        // discovered as providers.
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-request.war")
                .addClasses(
                        RequestApplication.class,
                        RequestResource.class,
                        ApplicationScopedResource.class,
                        SuspendedResponses.class,
                        EchoFilter.class,
                        ConfigurationFeature.class
                );
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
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

    @Test
    void applicationScopedResource() {
        // Two calls to the same singleton with different paths and headers; the second echo must
        // not repeat the first.
        assertEntity(get("application-scoped/first", "first"), "/application-scoped/first:first");
        assertEntity(get("application-scoped/second", "second"), "/application-scoped/second:second");
    }

    @Test
    void applicationScopedProvider() {
        // The second call goes to RequestResource, so the filter must report a different path,
        // header and method name ("unconfigured").
        assertEcho(get("application-scoped/first", "first"), "/application-scoped/first", "first", "get");
        assertEcho(get("request/unconfigured", "second"), "/request/unconfigured", "second", "unconfigured");
    }

    @Test
    void dynamicFeatureConfiguration() {
        assertEntity(get("request/configured", "configured"), "configured");
        // ConfigurationFeature skips this method, so RequestResource.property() finds no value and
        // returns "none".
        assertEntity(get("request/unconfigured", "unconfigured"), "none");
    }

    @Test
    void asyncResponse() {
        // The resource resumes about 100 ms later on another thread, and the filter must still
        // report this request's values.
        Response response = get("request/async", "async");
        assertEntity(response, "async");
        assertEcho(response, "/request/async", "async", "async");
    }

    @Test
    void completionStage() {
        // Same check as asyncResponse, with the result delivered as a CompletionStage.
        Response response = get("request/stage", "stage");
        assertEntity(response, "stage");
        assertEcho(response, "/request/stage", "stage", "stage");
    }

    @Test
    void resumedByAnotherRequest() throws Exception {
        // A random id keeps this test's suspended entry apart from any other in
        // SuspendedResponses.
        String id = UUID.randomUUID().toString();
        // Sent without blocking, so the resume request below can complete it; the two may reach
        // the server in either order.
        Future<Response> suspended = client.target(generateUri("request/suspend/%s".formatted(id)))
                .request(MediaType.TEXT_PLAIN_TYPE)
                .header("test-header", "suspended")
                .async()
                .get();
        Response resumer = get("request/resume/%s".formatted(id), "resumer");
        // The resume request gets its own body "resumed" and its own echo headers, not those of
        // the suspended request.
        assertEntity(resumer, "resumed");
        assertEcho(resumer, "/request/resume/%s".formatted(id), "resumer", "resume");

        // The suspended request ends with the entity handed to resume ("suspended") and echoes its
        // own path, header and method.
        Response response = suspended.get(30, TimeUnit.SECONDS);
        assertEntity(response, "suspended");
        assertEcho(response, "/request/suspend/%s".formatted(id), "suspended", "suspend");
    }

    /**
     * Every request carries "test-header", which ApplicationScopedResource and EchoFilter echo
     * back.
     */
    private Response get(final String path, final String headerValue) {
        return client.target(generateUri(path))
                .request(MediaType.TEXT_PLAIN_TYPE)
                .header("test-header", headerValue)
                .get();
    }

    private URI generateUri(final String path) {
        return UriBuilder.fromUri(baseUri).path(path).build();
    }

    private static void assertEntity(final Response response, final String expected) {
        // Buffering lets assertEcho read the same response again afterwards.
        response.bufferEntity();
        String entity = response.readEntity(String.class);
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), entity);
        assertEquals(expected, entity);
    }

    private static void assertEcho(final Response response, final String path, final String header, final String method) {
        // Buffered so the failure message can read the body without consuming it for a later
        // assertEntity.
        response.bufferEntity();
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), () -> response.readEntity(String.class));
        assertAll(
                () -> assertEquals(path, response.getHeaderString(EchoFilter.PATH),
                        () -> "UriInfo in the provider did not reflect the request to %s".formatted(path)),
                () -> assertEquals(header, response.getHeaderString(EchoFilter.HEADER),
                        () -> "HttpHeaders in the provider did not reflect the request to %s".formatted(path)),
                () -> assertEquals(method, response.getHeaderString(EchoFilter.METHOD),
                        () -> "ResourceInfo in the provider did not reflect the request to %s".formatted(path))
        );
    }
}
