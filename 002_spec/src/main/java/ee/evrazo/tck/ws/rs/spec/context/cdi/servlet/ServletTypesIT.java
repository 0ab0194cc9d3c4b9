/*
 * Deploys the REST application, the resource and an extra servlet. For each of three resource
 * paths, the test sends a GET whose test-header equals the path's last segment. It then checks the
 * returned servlet name, the context path, the echoed header and the response header. For example,
 * "rest/servlet/parameters/qualified" sends "qualified"; the resource echoes it from the request
 * and also sets it as the response header, because its own label for that path is "qualified". One
 * static client is opened before all tests and closed after them.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.servlet;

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
import org.junit.jupiter.api.Tags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

@ArquillianTest
@Tags({ @Tag("cdi"), @Tag("servlet") })
class ServletTypesIT {

    private static final GenericType<Map<String, String>> RESULTS = new GenericType<>() {
    };

    private static Client client;

    @ArquillianResource
    private URI baseUri;

    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-servlet.war")
                .addClasses(
                        ServletApplication.class,
                        ServletResource.class,
                        OtherServlet.class);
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
    void logStartTest(TestInfo testInfo) {
        TestUtil.logMsg("STARTING TEST : %s".formatted(testInfo.getDisplayName()));
    }

    @AfterEach
    void logFinishTest(TestInfo testInfo) {
        TestUtil.logMsg("FINISHED TEST : %s".formatted(testInfo.getDisplayName()));
    }

    @Test
    void qualifiedFields() {
        // The description only names the injection style in failure messages.
        assertServletTypes("rest/servlet/fields", "@Inject @Context field");
    }

    @Test
    void unqualifiedParameters() {
        assertServletTypes("rest/servlet/parameters/unqualified", "resource method parameter");
    }

    @Test
    void qualifiedParameters() {
        assertServletTypes("rest/servlet/parameters/qualified", "@Context resource method parameter");
    }

    private void assertServletTypes(String path, String description) {
        // Last path segment, e.g. "fields"; it matches both the header sent by get and the
        // resource's label for that path.
        String expected = path.substring(path.lastIndexOf('/') + 1);
        // Strips trailing slashes so the path compares with getContextPath, which has none; a base
        // path of "/app/" becomes "/app".
        String contextPath = baseUri.getPath().replaceAll("/+$", "");
        Response response = get(path);
        String responseHeader = response.getHeaderString(ServletResource.RESPONSE_HEADER);
        Map<String, String> results = response.readEntity(RESULTS);
        // All four checks run even if one fails, so every wrongly injected servlet type is
        // reported at once.
        Assertions.assertAll(
                () -> Assertions.assertEquals(
                        ServletApplication.class.getName(),
                        results.get("servletName"),
                        () -> "The ServletConfig %s is not the ServletConfig of the Jakarta REST application: %s"
                                .formatted(description, results)),
                () -> Assertions.assertEquals(
                        contextPath,
                        results.get("contextPath"),
                        () -> "The ServletContext %s is not the ServletContext of the deployment: %s"
                                .formatted(description, results)),
                () -> Assertions.assertEquals(
                        expected,
                        results.get("header"),
                        () -> "The HttpServletRequest %s is not the current request: %s"
                                .formatted(description, results)),
                () -> Assertions.assertEquals(
                        expected,
                        responseHeader,
                        () -> "The HttpServletResponse %s is not the current response"
                                .formatted(description)));
    }

    // Fails early with the response body on a non-200 status, so an error page is never parsed as
    // the JSON map.
    private Response get(String path) {
        String headerValue = path.substring(path.lastIndexOf('/') + 1);
        Response response = client.target(
                UriBuilder.fromUri(baseUri)
                        .path(path))
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header("test-header", headerValue)
                .get();
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            Assertions.fail("Unexpected status %d for %s: %s".formatted(
                    response.getStatus(),
                    path,
                    response.readEntity(String.class)));
        }
        return response;
    }

}
