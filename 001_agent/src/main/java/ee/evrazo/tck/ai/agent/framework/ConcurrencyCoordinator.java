/*
 * Lets a test start a fixed number of workflows at once, make them meet at one point, and collect
 * one value from each. run resets the shared state, builds a barrier sized to the workflow count,
 * and gives each workflow its own thread, so all of them can wait in awaitAll at the same time.
 * Workflows call awaitAll and record from their own threads; problems there are added to failures
 * rather than thrown, so a test reads failures() and observations() after run returns.
 */
package ee.evrazo.tck.ai.agent.framework;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Runs several workflows on their own threads and gathers each one's
 * observation.
 */
@ApplicationScoped
public class ConcurrencyCoordinator {

    /**
     * Bounds one barrier wait; if a workflow never arrives, the waiter that times out breaks the
     * barrier and the others get BrokenBarrierException.
     */
    private static final long AWAIT_TIMEOUT_SECONDS = 30;
    /**
     * Applies to each future in turn, so a whole run can take longer than this when several
     * workflows are slow.
     */
    private static final long RUN_TIMEOUT_SECONDS = 60;

    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final Map<String, Object> observations = new ConcurrentHashMap<>();
    /**
     * Null until the first run, and then awaitAll returns at once without waiting.
     */
    private volatile CyclicBarrier barrier;

    /**
     * Starts {@code workflows} copies of {@code start}, one per thread, passing
     * each its workflow id ({@code wf-0}, {@code wf-1}, ...), and waits for all of
     * them to finish.
     */
    public void run(int workflows, Consumer<String> start)
            throws InterruptedException, ExecutionException, TimeoutException {
        // workflows must be at least 1, since CyclicBarrier and newFixedThreadPool both reject
        // zero. The barrier trips once that many threads wait, e.g. all 4 of 4 workflows calling
        // awaitAll.
        this.barrier = new CyclicBarrier(workflows);
        failures.clear();
        observations.clear();

        // One thread per workflow: with fewer threads, workflows waiting at the barrier would hold
        // every thread and the rest could never start.
        ExecutorService pool = Executors.newFixedThreadPool(workflows);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < workflows; i++) {
                String id = "wf-" + i;
                futures.add(pool.submit(() -> start.accept(id)));
            }
            for (Future<?> future : futures) {
                // Rethrows a workflow's exception wrapped in ExecutionException, or throws
                // TimeoutException when one future takes over 60 seconds.
                future.get(RUN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } finally {
            // Interrupts any workflow still running after a failure or timeout.
            pool.shutdownNow();
        }
    }

    /**
     * Blocks the calling workflow until every other workflow reaches the same
     * point.
     */
    public void awaitAll() {
        CyclicBarrier current = barrier;
        if (current == null) {
            return;
        }
        try {
            current.await(AWAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            failures.add("Interrupted while awaiting the other workflows");
        } catch (BrokenBarrierException | TimeoutException ex) {
            failures.add("Not every workflow reached the rendezvous: " + ex);
        }
    }

    /**
     * Records a workflow's observation.
     */
    public void record(String workflow, Object observation) {
        // putIfAbsent keeps the first value; a second record for the same id leaves it in place
        // and only adds a failure.
        if (observations.putIfAbsent(workflow, observation) != null) {
            failures.add("Workflow " + workflow + " recorded more than once");
        }
    }

    /**
     * Returns the recorded observations in workflow order.
     */
    public <T> Map<String, T> observations(Class<T> type) {
        // Entries are sorted by id, shorter ids first so that wf-2 comes before wf-10, and copied
        // into a LinkedHashMap, which keeps that order; type.cast throws ClassCastException for a
        // value that is not a T.
        Map<String, T> typed = new LinkedHashMap<>();
        observations.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(
                        Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())))
                .forEach(entry -> typed.put(entry.getKey(), type.cast(entry.getValue())));
        return typed;
    }

    /**
     * Returns the failures seen so far: a duplicate recording, an interrupted
     * wait, or a workflow that did not reach the rendezvous.
     */
    public List<String> failures() {
        return List.copyOf(failures);
    }
}
