/*
 * Request-scoped endpoints that return a configuration property, answer asynchronously after a
 * delay, or park a request until another request resumes it. The suspend and resume endpoints meet
 * through the application-scoped SuspendedResponses keyed by the path id. The async responses
 * complete on another thread after the method returns, so the response filter runs later.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Path("/request")
@Produces(MediaType.TEXT_PLAIN)
public class RequestResource {
    /**
     * Runs each task on the common ForkJoinPool after 100 ms, so the response completes after the
     * resource method has returned.
     */
    private static final Executor DELAYED =
            CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS);

    /**
     * Shows properties set by ConfigurationFeature only for the method matched in the current
     * request.
     */
    @Inject
    Configuration configuration;

    @Inject
    SuspendedResponses suspendedResponses;

    @GET
    @Path("/configured")
    public String configured() {
        return property();
    }

    @GET
    @Path("/unconfigured")
    public String unconfigured() {
        return property();
    }

    @GET
    @Path("/async")
    public void async(AsyncResponse asyncResponse) {
        // Returns at once; the request stays open until the delayed task resumes it.
        DELAYED.execute(() -> asyncResponse.resume("async"));
    }

    @GET
    @Path("/stage")
    public CompletionStage<String> stage() {
        // Completes on a delayed pool thread; the runtime writes "stage" once the stage completes.
        return CompletableFuture.supplyAsync(() -> "stage", DELAYED);
    }

    @GET
    @Path("/suspend/{id}")
    public void suspend(@PathParam("id") String id, AsyncResponse asyncResponse) {
        // Set before handing the response over, so a request that is never resumed ends after 30
        // seconds.
        asyncResponse.setTimeout(30, TimeUnit.SECONDS);
        suspendedResponses.suspend(id, asyncResponse);
    }

    @GET
    @Path("/resume/{id}")
    public Response resume(@PathParam("id") String id) throws InterruptedException, ExecutionException {
        try {
            // Waits up to 10 seconds for the suspend request with the same id, covering the case
            // where this call arrives first.
            AsyncResponse asyncResponse = suspendedResponses.take(id).get(10, TimeUnit.SECONDS);
            // resume returns false when the response is already done, for example after its
            // timeout expired.
            if (!asyncResponse.resume("suspended")) {
                return Response.serverError().entity("Failed to resume request %s".formatted(id)).build();
            }
            return Response.ok("resumed").build();
        } catch (TimeoutException e) {
            // No suspend request arrived within 10 seconds, so the caller gets a 500 instead of
            // waiting.
            return Response.serverError().entity("Request %s was not suspended".formatted(id)).build();
        }
    }

    private String property() {
        Object value = configuration.getProperty(ConfigurationFeature.PROPERTY);
        // Missing property maps to "none", as RequestContextIT expects for unconfigured().
        return value == null ? "none" : String.valueOf(value);
    }
}
