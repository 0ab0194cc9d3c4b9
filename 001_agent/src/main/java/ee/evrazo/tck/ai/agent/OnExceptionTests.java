/*
 * Tests how the agent runtime reacts when a lifecycle method throws, by firing CDI events at agent
 * beans and checking what they recorded. Each agent method writes its phase, name and arguments to
 * an injected ExecutionTraceRecorder, and the test reads the phase sequence and handler arguments
 * back through its own injected recorder. FailingAgent is application scoped with mutable
 * settings, and the test instance is per class, so every run must reset the trace and reconfigure
 * the agent before firing. HierarchyAgent and NoHandlerAgent each cover one fixed scenario with no
 * settings.
 */
package ee.evrazo.tck.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ee.evrazo.tck.ai.agent.OnExceptionTests.FailingAgent.FailingPhase;
import ee.evrazo.tck.ai.agent.OnExceptionTests.FailingAgent.HandlerResponse;
import ee.evrazo.tck.ai.agent.framework.Causes;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.TraceEntry;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.OnException;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.List;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.EmptyAsset;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Verifies {@code @OnException} handling: the handler runs after a failure in the Trigger, Decision,
 * Action or Outcome phase, receives the thrown exception and the workflow state, may recover, rethrow
 * or throw anew, the most specific handler is selected, and without a handler the exception propagates.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class OnExceptionTests {

    /**
     * An application exception thrown by the agent under test. The dedicated base type lets the
     * failure tests assert the agent's exception is in the surfaced cause chain while filtering out
     * framework-internal wrapper exceptions.
     */
    public static class AgentDomainException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public AgentDomainException(String message) {
            super(message);
        }
    }

    /**
     * The war holds only the classes listed here, so every nested type an agent touches, including
     * the enums, must appear or the container cannot load it. The empty beans.xml makes the
     * archive a bean archive, so the agents and recorder are discovered as beans.
     */
    @Deployment
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "onexception.war")
                .addClasses(
                        AgentDomainException.class,
                        SpecificDomainException.class,
                        FailureEvent.class,
                        FailingAgent.class,
                        FailingAgent.FailingPhase.class,
                        FailingAgent.HandlerResponse.class,
                        HierarchyEvent.class,
                        HierarchyAgent.class,
                        NoHandlerEvent.class,
                        NoHandlerAgent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /** Input event consumed by every {@link FailingAgent} run. */
    public record FailureEvent(String payload) {
    }

    /** Agent whose Trigger, Decision, Action or Outcome throws, depending on the configured phase. */
    @Agent
    @ApplicationScoped
    public static class FailingAgent {

        /**
         * Entries written through this field are the ones the tests later read through their own
         * injected recorder.
         */
        @Inject
        ExecutionTraceRecorder trace;

        /** Which lifecycle phase throws. */
        public enum FailingPhase { TRIGGER, DECISION, ACTION, OUTCOME }

        /** How the {@code @OnException} handler responds to the thrown exception. */
        public enum HandlerResponse { RECOVERS, RETHROWS, THROWS_NEW }

        /**
         * Both settings are volatile, so a configure call made on the test thread is visible to
         * the thread that runs the agent methods. The defaults are a failing Action and a
         * recovering handler.
         */
        private volatile FailingPhase failAt = FailingPhase.ACTION;
        private volatile HandlerResponse response = HandlerResponse.RECOVERS;

        /** Arm the agent to throw in the given phase and respond with the given handler behavior. */
        public void configure(FailingPhase failAt, HandlerResponse response) {
            this.failAt = failAt;
            this.response = response;
        }

        /**
         * The phase is recorded before the failure check, so a failing Trigger still shows TRIGGER
         * ahead of ON_EXCEPTION in the trace.
         */
        @Trigger
        public void onEvent(@Observes FailureEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
            if (failAt == FailingPhase.TRIGGER) {
                throw new AgentDomainException("trigger failure");
            }
        }

        /**
         * Returning true lets the run go on to the Action, which the recovery tests expect to see
         * after the Decision.
         */
        @Decision(order = 1)
        public boolean decide(FailureEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            if (failAt == FailingPhase.DECISION) {
                throw new AgentDomainException("decision failure");
            }
            return true;
        }

        @Action(order = 2)
        public void act(FailureEvent event) {
            trace.record(Phase.ACTION, "act", event);
            if (failAt == FailingPhase.ACTION) {
                throw new AgentDomainException("action failure");
            }
        }

        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "finish");
            if (failAt == FailingPhase.OUTCOME) {
                throw new AgentDomainException("outcome failure");
            }
        }

        /**
         * The exception is recorded first and the event second, so tests read args()[0] as the
         * exception and args()[1] as the workflow state. RETHROWS throws the same instance the
         * phase threw, and THROWS_NEW throws a different instance with its own message.
         */
        @OnException
        public void onError(AgentDomainException ex, FailureEvent event) {
            trace.record(Phase.ON_EXCEPTION, "onError", ex, event);
            switch (response) {
                case RETHROWS -> throw ex;
                case THROWS_NEW -> throw new AgentDomainException("handler failure");
                default -> {
                    // RECOVERS: swallow the failure so the workflow continues
                }
            }
        }
    }

    @Inject
    ExecutionTraceRecorder trace;

    @Inject
    Event<FailureEvent> failureEvents;

    @Inject
    FailingAgent failingAgent;

    /**
     * With a recovering handler, the expected trace has the handler directly after the failing
     * Trigger, followed by every later phase, so a handled failure does not stop the run.
     */
    @Test
    public void triggerFailureInvokesHandler() {
        fire(FailingPhase.TRIGGER, HandlerResponse.RECOVERS);
        assertEquals(List.of(Phase.TRIGGER, Phase.ON_EXCEPTION, Phase.DECISION, Phase.ACTION, Phase.OUTCOME),
                trace.phases());
    }

    @Test
    public void decisionFailureInvokesHandler() {
        fire(FailingPhase.DECISION, HandlerResponse.RECOVERS);
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ON_EXCEPTION, Phase.ACTION, Phase.OUTCOME),
                trace.phases());
    }

    @Test
    public void actionFailureInvokesHandler() {
        fire(FailingPhase.ACTION, HandlerResponse.RECOVERS);
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION, Phase.ON_EXCEPTION, Phase.OUTCOME),
                trace.phases());
    }

    @Test
    public void outcomeFailureInvokesHandler() {
        fire(FailingPhase.OUTCOME, HandlerResponse.RECOVERS);
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION, Phase.OUTCOME, Phase.ON_EXCEPTION),
                trace.phases());
    }

    /**
     * The handler rethrows, so the exception that reaches the test, found through its cause chain,
     * must be the very object the handler was given.
     */
    @Test
    public void handlerReceivesExactExceptionInstance() {
        Throwable thrown = assertThrows(Throwable.class, () -> fire(FailingPhase.ACTION, HandlerResponse.RETHROWS));
        AgentDomainException cause = agentExceptionIn(thrown);
        assertSame(cause, trace.entry(Phase.ON_EXCEPTION).args()[0]);
    }

    /**
     * The event was created as FailureEvent("x") in fire, and record equality makes a new
     * FailureEvent("x") equal to whatever the handler received.
     */
    @Test
    public void handlerReceivesWorkflowStateAfterException() {
        fire(FailingPhase.ACTION, HandlerResponse.RECOVERS);
        TraceEntry handler = trace.entry(Phase.ON_EXCEPTION);
        assertInstanceOf(AgentDomainException.class, handler.args()[0]);
        assertEquals(new FailureEvent("x"), handler.args()[1]);
    }

    /**
     * A rethrown exception must end the run, so the Outcome must not be recorded even though the
     * Action was reached.
     */
    @Test
    public void rethrowFromHandlerTerminatesWorkflow() {
        Throwable thrown = assertThrows(Throwable.class, () -> fire(FailingPhase.ACTION, HandlerResponse.RETHROWS));
        agentExceptionIn(thrown);
        assertFalse(trace.phases().contains(Phase.OUTCOME));
    }

    /**
     * The handler throws a new exception, and exactly one ON_EXCEPTION entry proves that exception
     * did not call the handler again. The chain check accepts either instance, because both are
     * AgentDomainException.
     */
    @Test
    public void handlerExceptionPropagatesWithoutRecursion() {
        Throwable thrown = assertThrows(Throwable.class, () -> fire(FailingPhase.ACTION, HandlerResponse.THROWS_NEW));
        agentExceptionIn(thrown);
        assertEquals(1, trace.entries(Phase.ON_EXCEPTION).size());
    }

    /**
     * The order is reset, then configure, then fire, so no earlier test's entries or settings leak
     * into this run. CDI Event.fire delivers to synchronous observers before it returns, so
     * callers can assert right after it, and an exception from the run reaches the caller.
     */
    private void fire(FailingPhase failAt, HandlerResponse response) {
        trace.reset();
        failingAgent.configure(failAt, response);
        failureEvents.fire(new FailureEvent("x"));
    }

    /** Locate the agent's exception in the thrown cause chain. */
    private static AgentDomainException agentExceptionIn(Throwable thrown) {
        // The exception may arrive wrapped by the framework, so the lookup walks the causes. If it
        // yields no AgentDomainException, assertInstanceOf fails with a message that names the
        // thrown exception; otherwise it returns the match cast to that type.
        return assertInstanceOf(AgentDomainException.class, Causes.first(thrown, AgentDomainException.class),
                "No " + AgentDomainException.class.getSimpleName() + " in the cause chain of " + thrown);
    }

    /** Subtype of {@link AgentDomainException}, used to exercise handler hierarchy selection. */
    public static class SpecificDomainException extends AgentDomainException {
        private static final long serialVersionUID = 1L;

        public SpecificDomainException(String message) {
            super(message);
        }
    }

    /** Input event consumed by {@link HierarchyAgent}. */
    public record HierarchyEvent(String payload) {
    }

    /** Agent whose Action throws a {@link SpecificDomainException} handled by handlers of both
     *  the specific and the generic type, exercising {@code @OnException} hierarchy selection. */
    @Agent
    @ApplicationScoped
    public static class HierarchyAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes HierarchyEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        /**
         * There is no Decision here, and the Action always throws the subtype, so every run
         * reaches the handlers with a SpecificDomainException.
         */
        @Action
        public void act(HierarchyEvent event) {
            trace.record(Phase.ACTION, "act", event);
            throw new SpecificDomainException("Specific failure");
        }

        /**
         * Both handlers accept a SpecificDomainException, because it extends AgentDomainException.
         * The test expects only this more specific one to run.
         */
        @OnException
        public void onSpecific(SpecificDomainException ex) {
            trace.record(Phase.ON_EXCEPTION, "onSpecific", ex);
        }

        @OnException
        public void onGeneric(AgentDomainException ex) {
            trace.record(Phase.ON_EXCEPTION, "onGeneric", ex);
        }
    }

    @Inject
    Event<HierarchyEvent> hierarchyEvents;

    /**
     * The fire is not wrapped in assertThrows, so the run must finish without an exception
     * reaching the test, and the recorded handler name must be onSpecific.
     */
    @Test
    public void specificHandlerSelectedOverGeneric() {
        trace.reset();
        hierarchyEvents.fire(new HierarchyEvent("x"));
        assertEquals("onSpecific", trace.entry(Phase.ON_EXCEPTION).methodName());
    }

    /** Input event consumed by {@link NoHandlerAgent}. */
    public record NoHandlerEvent(String payload) {
    }

    /** Agent whose Action throws but declares no {@code @OnException} handler. */
    @Agent
    @ApplicationScoped
    public static class NoHandlerAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes NoHandlerEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Action
        public void act(NoHandlerEvent event) {
            trace.record(Phase.ACTION, "act", event);
            throw new AgentDomainException("Unhandled failure — no @OnException");
        }

        /**
         * This Outcome records its phase whenever it runs. The test asserts that OUTCOME is
         * absent, which shows the unhandled Action failure ended the run first.
         */
        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "finish");
        }
    }

    @Inject
    Event<NoHandlerEvent> noHandlerEvents;

    /**
     * With no handler declared, the Action's exception must reach the caller of fire, somewhere in
     * its cause chain, and the Outcome must never be reached.
     */
    @Test
    public void uncaughtExceptionPropagatesWithoutHandler() {
        trace.reset();
        Throwable thrown = assertThrows(Throwable.class, () -> noHandlerEvents.fire(new NoHandlerEvent("x")));
        agentExceptionIn(thrown);
        assertFalse(trace.phases().contains(Phase.OUTCOME));
    }
}
