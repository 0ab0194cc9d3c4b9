/*
 * Deploys only the application and DefaultClientResource, then calls that resource over HTTP with
 * a plain client. The tests check that the injected default Client is application scoped and can
 * make requests. Every test goes through get, which asserts status 200 and returns the body text.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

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

/**
 * Verifies the CDI behavior of the {@code @Default}-qualified {@link Client}.
 */
@ArquillianTest
@Tag("cdi")
class DefaultClientIT {
    /**
     * testable=false runs the tests as a client outside the archive, with baseUri pointing at the
     * deployed application.
     */
    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-default-client.war")
                         .addClasses(ClientApplication.class, DefaultClientResource.class);
    }

    @ArquillianResource
    private URI baseUri;

    private static Client client;

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // The null check covers createClient having failed before assigning the field.
        if (client != null) {
            client.close();
        }
    }

    @BeforeEach
    void logStartTest(TestInfo testInfo) {
        TestUtil.logMsg("STARTING TEST : %s".formatted(testInfo.getDisplayName()));
    }

    @AfterEach
    void logFinishTest(TestInfo testInfo) {
        TestUtil.logMsg("FINISHED TEST : %s".formatted(testInfo.getDisplayName()));
    }

    @Test
    void applicationScoped() {
        // The resource returns the fully qualified name of the bean's scope annotation, or "none"
        // when no Client bean resolves.
        Assertions.assertEquals(ApplicationScoped.class.getName(), get("default-client/scope"),
                "The @Default Client bean is not @ApplicationScoped");
    }

    @Test
    void injectedClient() {
        Assertions.assertEquals("echo", get("default-client/call"), "The injected Client did not invoke the resource");
    }

    private String get(String path) {
        Response response = client.target(UriBuilder.fromUri(baseUri).path(path))
                                  .request(MediaType.TEXT_PLAIN_TYPE)
                                  .get();
        // The entity is read before the status assertion so the response body, such as server
        // error text, serves as the failure message.
        String entity = response.readEntity(String.class);
        Assertions.assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), entity);
        return entity;
    }
}
