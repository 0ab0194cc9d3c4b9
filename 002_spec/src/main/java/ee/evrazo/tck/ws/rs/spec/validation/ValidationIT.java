/*
 * Deploys the validation resources as a WAR and drives them over HTTP with one shared client. Each
 * test checks the status code and, where the endpoint records, whether the resource method body
 * actually ran. A tracked test sends a random UUID as the id query parameter, then asks
 * validation/invoked/{id} whether Invocations holds it. A 400 therefore cannot pass if the method
 * also executed. Tests of return values and plain exceptions send no ID, because those methods
 * record nothing.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import ee.evrazo.tck.ws.rs.lib.util.TestUtil;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.UUID;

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
 * Verifies that method validation is delegated to Jakarta Validation when it is available in the
 * runtime.
 */
@Tag("cdi")
@Tag("validation")
@ArquillianTest
class ValidationIT {

    /** A value that satisfies the {@code @Size(max = 3)} constraints used by this test. */
    private static final String VALID = "abc";

    /** A value that violates the {@code @Size(max = 3)} constraints used by this test. */
    private static final String INVALID = "too long";

    private static Client client;

    /**
     * Injected by Arquillian with the root of the deployed WAR; every request path is resolved
     * against it.
     */
    @ArquillianResource
    private URI baseUri;

    /**
     * Creates the test WAR shared by every test of this class.
     */
    @Deployment(testable = false)
    public static WebArchive createDeployment() {
        // With testable = false the test runs as a client, so only the listed classes form the
        // application.
        return ShrinkWrap.create(WebArchive.class, "rest-validation.war")
            .addClasses(ValidationApplication.class, ValidationResource.class, GetterResource.class,
                    BeanParameterResource.class, SearchParams.class, Invocations.class);
    }

    @BeforeAll
    static void createClient() {
        client = ClientBuilder.newClient();
    }

    @AfterAll
    static void closeClient() {
        // Skips closing if createClient failed before assigning the client.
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

    /** A conforming implementation invokes the resource method for valid values. */
    @Test
    void valid() {
        // A fresh UUID keeps this check independent of IDs recorded by other tests in the shared
        // static set.
        final String id = UUID.randomUUID().toString();
        // Sends valid values for the field, the setter-injected property and the bean parameter at
        // once, so a 200 shows none of them is wrongly rejected.
        final Response response = target("validation/injected", id)
            .queryParam("field", VALID)
            .queryParam("property", VALID)
            .queryParam("bean", VALID)
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        assertStatus(response, Response.Status.OK);
        // The status alone is not enough; the server-side record shows the body ran.
        Assertions.assertTrue(invoked(id), "The resource method was not invoked for valid values");
    }

    /** A constraint violation of a resource field must reject the request. */
    @Test
    void injectedField() {
        assertRejected("field");
    }

    /** A constraint violation of a resource property must reject the request. */
    @Test
    void injectedProperty() {
        assertRejected("property");
    }

    /** A constraint violation of a {@code @BeanParam} field must reject the request. */
    @Test
    void beanParam() {
        assertRejected("bean");
    }

    /** A constraint violation of a resource method parameter must reject the request. */
    @Test
    void parameter() {
        final String id = UUID.randomUUID().toString();
        final Response response = target("validation/parameter", id)
            .queryParam("value", INVALID)
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        // A parameter constraint violation must map to 400 Bad Request.
        assertStatus(response, Response.Status.BAD_REQUEST);
        // Confirms validation ran before the method body, not after it.
        Assertions.assertFalse(invoked(id), "The resource method was invoked with an invalid parameter");
    }

    /**
     * A constraint violation of a {@code @BeanParam} resource method parameter annotated with
     * {@code @Valid} must reject the request, while a valid one must be accepted.
     */
    @Test
    void beanParameter() {
        final String validId = UUID.randomUUID().toString();
        // Checks the valid case first, so the later rejection cannot come from an endpoint that
        // fails every request.
        assertStatus(target("bean-parameter", validId).queryParam("bean", VALID)
                .request(MediaType.TEXT_PLAIN_TYPE).get(), Response.Status.OK);
        Assertions.assertTrue(invoked(validId),
                "The resource method was not invoked for a valid @BeanParam parameter");

        // Uses a new ID, since reusing validId would find the record from the valid call and fail
        // the check.
        final String invalidId = UUID.randomUUID().toString();
        assertStatus(target("bean-parameter", invalidId).queryParam("bean", INVALID)
                .request(MediaType.TEXT_PLAIN_TYPE).get(), Response.Status.BAD_REQUEST);
        Assertions.assertFalse(invoked(invalidId),
                "The resource method was invoked with an invalid @BeanParam parameter");
    }

    /** A validation exception other than a {@code ConstraintViolationException} must be a 500. */
    @Test
    void validationException() {
        // No ID is sent because exception() records nothing; only the status is checked.
        final Response response = client.target(generateUri("validation/exception"))
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        assertStatus(response, Response.Status.INTERNAL_SERVER_ERROR);
    }

    /** A constraint violation of an entity parameter must reject the request. */
    @Test
    void entity() {
        final String id = UUID.randomUUID().toString();
        // The invalid value travels as the text/plain body and is checked against the @Size on the
        // entity parameter.
        final Response response = target("validation/entity", id)
            .request(MediaType.TEXT_PLAIN_TYPE)
            .post(Entity.text(INVALID));
        assertStatus(response, Response.Status.BAD_REQUEST);
        Assertions.assertFalse(invoked(id), "The resource method was invoked with an invalid entity");
    }

    /** A constraint violation of a resource method return value must be a 500. */
    @Test
    void returnValue() {
        // A valid value first returns 200, showing that the later 500 stems from the return-value
        // constraint, not from the method itself.
        Response response = client.target(generateUri("validation/return"))
            .queryParam("value", VALID)
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        assertStatus(response, Response.Status.OK);

        response = client.target(generateUri("validation/return"))
            .queryParam("value", INVALID)
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        // A return-value violation is a server-side fault, so the expected status is 500, not 400.
        assertStatus(response, Response.Status.INTERNAL_SERVER_ERROR);
    }

    /** The return value of a getter resource method must not be validated. */
    @Test
    void getterNotValidated() {
        final Response response = client.target(generateUri("getter"))
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        // Reads the body before asserting; the message lambda formats it only if the assertion
        // fails.
        final String entity = response.readEntity(String.class);
        // Asserts only that the status is not 500, the status a return-value violation produces.
        Assertions.assertNotEquals(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), response.getStatus(),
                () -> "The value returned by a getter resource method was validated: %s".formatted(entity));
    }

    private void assertRejected(final String queryParam) {
        final String id = UUID.randomUUID().toString();
        final Response response = target("validation/injected", id)
            .queryParam(queryParam, INVALID)
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        assertStatus(response, Response.Status.BAD_REQUEST);
        Assertions.assertFalse(invoked(id),
                () -> "The resource method was invoked with an invalid %s value".formatted(queryParam));
    }

    /** Asks the application whether the resource method handling the given request ID was invoked. */
    private boolean invoked(final String id) {
        // Reads the record over HTTP, so the answer comes from the deployed application's own
        // Invocations state.
        final Response response = client.target(generateUri("validation/invoked/%s".formatted(id)))
            .request(MediaType.TEXT_PLAIN_TYPE)
            .get();
        final String entity = response.readEntity(String.class);
        // Fails on any non-200 answer, so a broken lookup cannot be read as false.
        Assertions.assertEquals(Response.Status.OK.getStatusCode(), response.getStatus(), entity);
        // parseBoolean yields true only for "true" ignoring case; for example "false" or an error
        // text both yield false.
        return Boolean.parseBoolean(entity);
    }

    /** A target tagged with the ID of the request being built. */
    private WebTarget target(final String path, final String id) {
        // Every tracked request carries its ID as the id query parameter, which the resource
        // methods pass to Invocations.record.
        return client.target(generateUri(path)).queryParam("id", id);
    }

    private URI generateUri(final String path) {
        // path() appends segments; for example, a base ending in /app/ plus validation/parameter
        // gives /app/validation/parameter.
        return UriBuilder.fromUri(baseUri).path(path).build();
    }

    /**
     * Fails with the response body as message when the status is not the expected one.
     */
    private static void assertStatus(final Response response, final Response.Status expected) {
        // Reading the body first lets the server's error text serve as the failure message.
        final String entity = response.readEntity(String.class);
        Assertions.assertEquals(expected.getStatusCode(), response.getStatus(), entity);
    }
}
