/*
 * Deploys WebXmlApplication through a web.xml servlet mapping instead of an annotation, then calls
 * the /application endpoint to check what @Inject @Context Application delivers. The assertions
 * require the injected Application to be of class WebXmlApplication and to carry the same instance
 * id as the Application passed as a method parameter. One client is shared by all tests, created
 * before the first and closed after the last.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.jboss.shrinkwrap.api.asset.StringAsset;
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
@Tag("servlet")
class WebXmlApplicationIT {
    // Maps the Application subclass as a servlet named after its class name.
    private static final StringAsset WEB_XML = new StringAsset("""
            <?xml version="1.0" encoding="UTF-8"?>
            <web-app xmlns="https://jakarta.ee/xml/ns/jakartaee"
                     xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                     xsi:schemaLocation="https://jakarta.ee/xml/ns/jakartaee https://jakarta.ee/xml/ns/jakartaee/web-app_6_0.xsd"
                     version="6.0">
                <servlet>
                    <servlet-name>%1$s</servlet-name>
                </servlet>
                <servlet-mapping>
                    <servlet-name>%1$s</servlet-name>
                    <url-pattern>/*</url-pattern>
                </servlet-mapping>
            </web-app>""".formatted(WebXmlApplication.class.getName()));
    /**
     * Anonymous subclass keeps the Map<String, String> type argument at runtime so readEntity can
     * decode the JSON into it.
     */
    private static final GenericType<Map<String, String>> RESULTS = new GenericType<>() {};

    private static Client client;

    @ArquillianResource
    private URI baseUri;

    /**
     * testable = false runs the test on the client side, with Arquillian supplying baseUri for the
     * deployed archive.
     */
    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        // Only the two classes and the web.xml go in, so the servlet mapping is the only thing
        // that can activate WebXmlApplication.
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-web-xml.war")
                .addClasses(WebXmlApplication.class, WebXmlApplicationResource.class)
                .setWebXML(WEB_XML);
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // Guards against createClient having failed, which would leave the field null.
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
    void contextApplication() {
        Response response = client.target(UriBuilder.fromUri(baseUri).path("application"))
                .request(MediaType.APPLICATION_JSON_TYPE)
                .get();
        // On a non-200 status the body is read only to build the failure message.
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), () -> response.readEntity(String.class));
        Map<String, String> results = response.readEntity(RESULTS);
        // assertAll reports both mismatches together; equal "parameter" and "qualified" ids mean
        // the injected field and the method parameter are one Application object.
        assertAll(
                () -> assertEquals(WebXmlApplication.class.getName(), results.get("qualifiedClass"),
                        () -> "@Inject @Context Application is not the deployed WebXmlApplication: %s".formatted(results)),
                () -> assertEquals(results.get("parameter"), results.get("qualified"),
                        () -> "@Inject @Context Application is not the deployed Application instance: %s".formatted(results))
        );
    }
}
