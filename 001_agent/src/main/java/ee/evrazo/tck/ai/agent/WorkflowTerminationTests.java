/*
 * Deploys three agents that observe CDI events and record each lifecycle phase they enter, then
 * fires an event at each and compares the recorded phase list with the phases expected to run.
 * Each test clears the shared application-scoped trace, fires one event, and asserts right after
 * firing, so it expects the whole workflow to have finished on the firing thread. One agent's
 * decision stops the run with an unsuccessful Result, one by returning null, and one by a boolean
 * false from its second decision.
 */
package ee.evrazo.tck.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Result;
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
 * Checks that a false result from an agent phase halts the workflow: a Decision
 * phase returning boolean false, a Result carrying success=false, or a null
 * return value. Subsequent phases do not run.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class WorkflowTerminationTests {

    /**
     * Application-scoped, so this is the same recorder the agents write into; the tests only read
     * it and clear it.
     */
    @Inject
    ExecutionTraceRecorder trace;

    /**
     * Each Event field starts exactly one agent's workflow: a ResultTerminationEvent reaches only
     * ResultTerminationAgent's observer, and likewise for the other two event types.
     */
    @Inject
    Event<ResultTerminationEvent> resultEvents;

    @Inject
    Event<ObjectTerminationEvent> objectEvents;

    @Inject
    Event<BranchingEvent> branchingEvents;

    @Deployment
    public static Archive<?> createDeployment() {
        // Only the agents and their event types are listed; the recorder and other framework
        // helpers are added to web archives by TckArchiveProcessor, and the empty beans.xml makes
        // this a bean archive so the agents are discovered.
        return ShrinkWrap.create(WebArchive.class, "workflowtermination.war")
                .addClasses(
                        ResultTerminationAgent.class, ResultTerminationEvent.class,
                        ObjectTerminationAgent.class, ObjectTerminationEvent.class, ObjectTerminationDecision.class,
                        BranchingAgent.class, BranchingEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record ResultTerminationEvent(String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class ResultTerminationAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes ResultTerminationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Decision
        public Result decide(ResultTerminationEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            // Only the exact payload "proceed" yields a successful Result, with null details; any
            // other payload, such as "x", yields success=false with a message, which should stop
            // the workflow before finish runs.
            return "proceed".equals(event.payload())
                    ? new Result(true, null)
                    : new Result(false, "deliberately terminated");
        }

        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "finish");
        }
    }

    @Test
    public void resultFalseTerminatesWorkflow() {
        // The recorder lives for the whole application, so entries from earlier tests must be
        // cleared before firing.
        trace.reset();

        resultEvents.fire(new ResultTerminationEvent("x"));

        // Payload "x" fails the decision, so no OUTCOME entry may follow it.
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION), trace.phases());
    }

    @Test
    public void resultTrueWithNullDetailsProceeds() {
        trace.reset();

        resultEvents.fire(new ResultTerminationEvent("proceed"));

        // Null details on a successful Result must not count as failure, so all three phases are
        // expected.
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.OUTCOME), trace.phases());
    }

    public record ObjectTerminationEvent(String payload) {
    }

    public record ObjectTerminationDecision(String reason) {
    }

    @Agent
    @ApplicationScoped
    public static class ObjectTerminationAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes ObjectTerminationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Decision
        public ObjectTerminationDecision decide(ObjectTerminationEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            // Returns null whatever the payload, so the workflow is expected to stop after this
            // phase.
            return null;
        }

        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "finish");
        }
    }

    @Test
    public void objectNullTerminatesWorkflow() {
        trace.reset();

        objectEvents.fire(new ObjectTerminationEvent("x"));

        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION), trace.phases());
    }

    public record BranchingEvent(String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class BranchingAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes BranchingEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        /**
         * Decisions run by their order values; this first one passes, so the chain goes on to
         * order 2.
         */
        @Decision(order = 1)
        public boolean firstDecide(BranchingEvent event) {
            trace.record(Phase.DECISION, "firstDecide", event);
            return true;
        }

        @Decision(order = 2)
        public boolean secondDecide(BranchingEvent event) {
            trace.record(Phase.DECISION, "secondDecide", event);
            // A false here, after an earlier true, is expected to skip both the order 3 action and
            // the outcome.
            return false;
        }

        @Action(order = 3)
        public void act(BranchingEvent event) {
            trace.record(Phase.ACTION, "act", event);
        }

        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "finish");
        }
    }

    @Test
    public void falseFromLaterDecisionHaltsRemainingPhases() {
        trace.reset();

        branchingEvents.fire(new BranchingEvent("test"));

        // Two DECISION entries show both decisions ran; no ACTION or OUTCOME may follow them.
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.DECISION), trace.phases());
    }
}
