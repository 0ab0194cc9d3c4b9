/*
 * Deploys a web archive whose Application subclass is also a resource class, then checks over HTTP
 * that CDI gave that class the @ApplicationScoped scope. The test runs as a client (testable =
 * false): Arquillian injects the deployment's base URI. One static JAX-RS client, opened before
 * all tests and closed after them, sends a GET to ScopeResource's /scopes endpoint naming the
 * class. The endpoint answers with the scope annotation's class name.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.scope;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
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
class ApplicationResourceScopeIT {

    /**
     * Shared by every test in the class; it is created in createClient and closed in closeClient.
     */
    private static Client client;

    @ArquillianResource
    private URI baseUri;

    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        // Only these two classes are deployed, so ResourceApplication is the only Application and
        // ScopeResource supplies the /scopes lookup.
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-scope-application-resource.war")
                .addClasses(
                        ResourceApplication.class,
                        ScopeResource.class);
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // Skips closing when createClient never assigned a client, so a failed setup does not add
        // a NullPointerException here.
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
     * @test.name Verify an @ApplicationPath Application that is also a resource class with no bean-defining annotation
     *            is @ApplicationScoped by default
     * @test.assertion If the resource class has no bean-defining annotation it will be implicitly treated as
     *                 `@ApplicationScoped`.
     */
    @Test
    void applicationResourceDefaultScope() {
        final Class<?> type = ResourceApplication.class;
        try (final Response response = client
                .target(UriBuilder.fromUri(baseUri).path("scopes"))
                .queryParam("type", type.getName())
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get()) {
            // The body is read before the status check so that, on a non-200 reply, the server's
            // text becomes the assertion message.
            final String scopeName = response.readEntity(String.class);
            Assertions.assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), scopeName);
            // The message is a supplier, so it is only formatted when the scope name does not
            // match.
            Assertions.assertEquals(
                    ApplicationScoped.class.getName(),
                    scopeName,
                    () -> "%s is not @%s".formatted(type.getSimpleName(), ApplicationScoped.class.getSimpleName()));
        }
    }
}
