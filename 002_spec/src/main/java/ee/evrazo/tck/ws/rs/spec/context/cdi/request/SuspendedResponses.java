/*
 * Application-scoped meeting point keyed by id that hands an AsyncResponse from the suspending
 * request to the resuming one. Either side may arrive first, because both create the entry on
 * demand.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.request;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.container.AsyncResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

@ApplicationScoped
public class SuspendedResponses {
    private final Map<String, CompletableFuture<AsyncResponse>> responses = new ConcurrentHashMap<>();

    public void suspend(final String id, final AsyncResponse asyncResponse) {
        // If take() ran first this completes its future; otherwise it creates and completes a new
        // one. A second suspend with the same id before removal leaves the first response in
        // place, since complete() on a done future does nothing.
        responses.computeIfAbsent(id, ignored -> new CompletableFuture<>()).complete(asyncResponse);
    }

    public CompletableFuture<AsyncResponse> take(final String id) {
        // The entry is removed once its future completes, so a later call with the same id starts
        // fresh. The caller gets the whenComplete stage, which completes after the removal.
        return responses.computeIfAbsent(id, ignored -> new CompletableFuture<>())
                .whenComplete((asyncResponse, error) -> responses.remove(id));
    }
}
