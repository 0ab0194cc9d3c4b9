/*
 * Deploys the producer, filter, resolver and ProducedClientResource, then reads JSON string maps
 * back over HTTP. The tests check that the default Client is built from the produced
 * ClientBuilder. They also check that one ConfigurationFilter instance sees the Configuration and
 * Providers of whichever runtime invokes it. get fails the test on any non-200 status.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Map;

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
 * Verifies the CDI behavior of produced clients.
 */
@ArquillianTest
@Tag("cdi")
class ProducedClientIT {
    /**
     * The anonymous subclass keeps the Map<String, String> type argument at runtime, so readEntity
     * can deserialize the JSON body into a map.
     */
    private static final GenericType<Map<String, String>> RESULTS = new GenericType<>() {
    };

    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        // The nested Name record is listed together with the other beans and providers that the
        // resource relies on.
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-produced-client.war")
                         .addClasses(ClientApplication.class,
                                 ProducedClientResource.class,
                                 ClientBuilderProducer.class,
                                 ConfigurationFilter.class,
                                 NameResolver.class,
                                 NameResolver.Name.class);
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
    void builtFromClientBuilder() {
        // Two rounds are made because count must still be "1" on the second request, so the
        // builder bean must not be obtained again for each request.
        for (int i = 0; i < 2; i++) {
            Map<String, String> results = get("produced-client/produced").readEntity(RESULTS);
            // "CLIENT:produced:produced" shows the filter ran in a client configured with the
            // produced builder's name property and resolver.
            Assertions.assertEquals("CLIENT:produced:produced", results.get("echo"),
                    () -> "The @Default Client was not built from the @Default ClientBuilder bean: %s".formatted(results));
            Assertions.assertEquals("1", results.get("count"),
                    () -> "The @Default ClientBuilder bean was not obtained exactly once: %s".formatted(results));
        }
    }

    @Test
    void sharedProvider() {
        Response response = get("produced-client/shared");
        // This header comes from the filter acting as a container response filter on this
        // response. The server has no name property or resolver configured, so the expected value
        // is "SERVER:none:none".
        String server = response.getHeaderString(ConfigurationFilter.SERVER_HEADER);
        Map<String, String> results = response.readEntity(RESULTS);

        // assertAll reports every mismatch among the three checks instead of stopping at the
        // first.
        Assertions.assertAll(
                () -> Assertions.assertEquals("CLIENT:produced:produced", results.get("produced"),
                        () -> "The provider did not obtain the Configuration and Providers of the @Default Client: %s"
                                .formatted(results)),
                () -> Assertions.assertEquals("CLIENT:second:second", results.get("second"),
                        () -> "The provider did not obtain the Configuration and Providers of the second Client: %s"
                                .formatted(results)),
                () -> Assertions.assertEquals("SERVER:none:none", server,
                        "The provider did not obtain the Configuration and Providers of the server runtime"));
    }

    private Response get(String path) {
        Response response = client.target(UriBuilder.fromUri(baseUri).path(path))
                                  .request(MediaType.APPLICATION_JSON_TYPE)
                                  .get();
        // On a non-200 status the body is read as text for the failure message; fail throws, so a
        // Response is returned only for status 200.
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            Assertions.fail("Unexpected status %d for %s: %s"
                    .formatted(response.getStatus(), path, response.readEntity(String.class)));
        }
        return response;
    }
}
