/*
 * Keeps one shared, append-only list of calls that agents write and tests read back. Each entry
 * pairs an optional phase with a method name and the call's arguments; the query methods filter or
 * project that list in call order, and reset empties it between tests.
 */
package ee.evrazo.tck.ai.agent.framework;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records agent lifecycle phases and other calls, in call order.
 */
@ApplicationScoped
public class ExecutionTraceRecorder {

    public enum Phase {
        TRIGGER,
        DECISION,
        ACTION,
        OUTCOME,
        ON_EXCEPTION
    }

    /**
     * args is the varargs array as passed, so a call with no arguments stores an empty array.
     */
    public record TraceEntry(Phase phase, String methodName, Object[] args) {
    }

    /**
     * Copy-on-write, so agents on other threads can append while a test streams over a snapshot.
     */
    private final List<TraceEntry> entries = new CopyOnWriteArrayList<>();

    public void record(Phase phase, String methodName, Object... args) {
        entries.add(new TraceEntry(phase, methodName, args));
    }

    /**
     * Records a call that has no lifecycle phase. It is excluded from
     * {@link #phases()} but still visible to {@link #entry(String)}.
     */
    public void record(String methodName, Object... args) {
        entries.add(new TraceEntry(null, methodName, args));
    }

    /**
     * Gives an empty list rather than failing when the phase never occurred.
     */
    public List<TraceEntry> entries(Phase phase) {
        return entries.stream()
                .filter(e -> e.phase() == phase)
                .toList();
    }

    /**
     * The first call recorded in this phase.
     */
    public TraceEntry entry(Phase phase) {
        // Throws AssertionError so a missing phase fails the test with the recorded phase list in
        // the message.
        return entries.stream()
                .filter(e -> e.phase() == phase)
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "No " + phase + " entry was recorded. The trace is " + phases()));
    }

    /**
     * The first call to a named method.
     */
    public TraceEntry entry(String methodName) {
        return entries.stream()
                .filter(e -> e.methodName().equals(methodName))
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "No " + methodName + " entry was recorded. The trace is " + methodNames()));
    }

    public List<Phase> phases() {
        // Entries recorded without a phase are dropped, so this list can be shorter than
        // methodNames().
        return entries.stream()
                .map(TraceEntry::phase)
                .filter(phase -> phase != null)
                .toList();
    }

    /**
     * The i-th argument of every recorded call, in call order.
     */
    public List<Object> argsAt(int position) {
        // Every entry must have more than position arguments; an entry such as one recorded with
        // no arguments throws ArrayIndexOutOfBoundsException.
        return entries.stream()
                .map(e -> e.args()[position])
                .toList();
    }

    public List<String> methodNames() {
        return entries.stream()
                .map(TraceEntry::methodName)
                .toList();
    }

    public void reset() {
        entries.clear();
    }
}
