/*
 * Deploys the feature both as a class and as a ServiceLoader entry for Feature, then calls the
 * resource and checks two things. The feature must have been installed as the ServiceLoader
 * instance, not a CDI-built one, and configured exactly once. One static client is created before
 * all tests and closed after them.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.services;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Feature;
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
import org.jboss.shrinkwrap.api.asset.StringAsset;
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
class ServiceLoadedFeatureIT {

    /**
     * The anonymous subclass captures the full Map<String, String> type, so the JSON body can be
     * read as a typed map.
     */
    private static final GenericType<Map<String, String>> RESULTS = new GenericType<>() {
    };

    private static Client client;

    @ArquillianResource
    private URI baseUri;

    /**
     * testable = false keeps the test on the client side, so it reaches the deployment only over
     * HTTP.
     */
    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-services.war")
                .addClasses(
                        ServicesApplication.class,
                        ServicesResource.class,
                        ServiceLoadedFeature.class)
                .addAsResource(
                        new StringAsset(ServiceLoadedFeature.class.getName()),
                        "META-INF/services/%s".formatted(Feature.class.getName()));
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // Null when createClient did not run or failed, so there is nothing to close.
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
    void registeredOnceAsLoadedInstance() {
        Response response = client.target(
                UriBuilder.fromUri(baseUri)
                        .path("services"))
                .request(MediaType.APPLICATION_JSON_TYPE)
                .get();
        // The message supplier reads the body only on failure, which shows the server's error
        // text.
        Assertions.assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(),
                () -> response.readEntity(String.class));
        Map<String, String> results = response.readEntity(RESULTS);
        // assertAll reports both mismatches together. The count is compared as the string "1"
        // because the resource returns every value as a String.
        Assertions.assertAll(
                () -> Assertions.assertEquals(
                        "service-loader",
                        results.get("loadedBy"),
                        () -> "The feature was not registered as the instance loaded with ServiceLoader: %s"
                                .formatted(results)),
                () -> Assertions.assertEquals("1", results.get("configured"),
                        () -> "The feature was not configured exactly once: %s".formatted(results)));
    }

}
