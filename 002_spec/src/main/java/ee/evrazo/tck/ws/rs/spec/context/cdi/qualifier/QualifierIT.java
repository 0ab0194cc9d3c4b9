/*
 * Deploys QualifierApplication with QualifierResource and calls each of its endpoints once: the
 * context objects injected into @Inject @Context fields, plain @Inject fields, a qualified setter
 * and through Instance with Context.Literal must all be there, and every Application they reach
 * must be the one deployed instance. One client is shared by all tests.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.qualifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Map;
import java.util.Set;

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

/**
 * Runs as a client against the deployed war, so every check goes over HTTP to a path under
 * qualifier and reads the answer as JSON.
 */
@ArquillianTest
@Tag("cdi")
class QualifierIT {
    /**
     * Anonymous subclasses keep the map's type arguments at runtime, so the client can read each
     * body as a typed map rather than a raw one.
     */
    private static final GenericType<Map<String, QualifierDescriptor>> DESCRIPTORS = new GenericType<>() {};
    private static final GenericType<Map<String, String>> IDS = new GenericType<>() {};
    /**
     * The expected descriptor when all nine context objects were injected; record equality
     * compares every flag.
     */
    private static final QualifierDescriptor ALL_INJECTED =
            new QualifierDescriptor(true, true, true, true, true, true, true, true, true);

    private static Client client;

    /**
     * The root URI of the deployed war, filled in by Arquillian before each test runs.
     */
    @ArquillianResource
    private URI baseUri;

    /**
     * With testable = false only the three listed classes are deployed, and the tests themselves
     * run outside the container.
     */
    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "rest-cdi-qualifier.war")
                .addClasses(QualifierApplication.class, QualifierResource.class, QualifierDescriptor.class);
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // Stays null when creating the client failed, and calling close on it would then throw.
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
    void qualifiedAndDefaultFields() {
        // Both field styles must report all nine objects; a missing key, an extra key or any false
        // flag fails the map equality.
        assertEquals(Map.of("qualified", ALL_INJECTED, "default", ALL_INJECTED), get("fields", DESCRIPTORS));
    }

    @Test
    void contextLiteralLookup() {
        assertEquals(Map.of("literal", ALL_INJECTED, "default", ALL_INJECTED), get("literal", DESCRIPTORS));
    }

    @Test
    void contextLiteralApplication() {
        assertSameApplication(get("literal/application", IDS), "literal", "subclass");
    }

    @Test
    void qualifiedSetter() {
        assertEquals("/qualifier/setter", get("setter", new GenericType<>(String.class)));
    }

    @Test
    void application() {
        // Four ways of reaching the Application must all yield the same instance id.
        assertSameApplication(get("application", IDS), "qualified", "default", "subclass", "parameter");
    }

    /** Each key holds the id of the deployed QualifierApplication, so all ids are one and not null. */
    private static void assertSameApplication(final Map<String, String> ids, final String... keys) {
        // The key set must match exactly, so an extra or missing route fails before any ids are
        // compared.
        assertEquals(Set.of(keys), ids.keySet(), ids::toString);
        // Checking the first key is enough together with the distinct count below: if all ids are
        // equal and the first is not null, none is null.
        assertNotNull(ids.get(keys[0]), ids::toString);
        // For example, ids {qualified=a, default=a, subclass=b} give a distinct count of 2 and
        // fail.
        assertEquals(1, ids.values().stream().distinct().count(), () -> "Not one Application: %s".formatted(ids));
    }

    private <T> T get(final String path, final GenericType<T> type) {
        // The path "literal/application" gives the base URI, then qualifier, then
        // literal/application.
        Response response = client.target(UriBuilder.fromUri(baseUri).path("qualifier").path(path)).request().get();
        // The message supplier reads the body as text only when the status is not 200, so the
        // server's error shows in the failure.
        assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), () -> response.readEntity(String.class));
        // The body is read once either way: here for a 200 answer, or in the supplier above for a
        // failure.
        T entity = response.readEntity(type);
        TestUtil.logMsg("GET %s: %d %s".formatted(path, response.getStatus(), entity));
        return entity;
    }
}
