/*
 * Checks that a workflow started from inside another workflow's action gets its own
 * @WorkflowScoped instances and its own model conversation. The outer agent's action queries the
 * model and fires InnerEvent, which only the inner agent observes; the inner trigger, action and
 * outcome run before control returns to the outer outcome. Both agents report construction and
 * destruction to LifecycleRecorder. The outer outcome captures, in its trace arguments, its note,
 * the model history and how many inner and outer instances were destroyed at that moment; the
 * tests then read these by index. Each test calls runNestedWorkflows, which clears the recorders
 * and fires one OuterEvent.
 */
package ee.evrazo.tck.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.TraceEntry;
import ee.evrazo.tck.ai.agent.framework.LifecycleRecorder;
import ee.evrazo.tck.ai.agent.framework.TckPrompts;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.LargeLanguageModel;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.ai.agent.WorkflowScoped;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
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
 * Verifies scopes of contextual beans — nested {@code @WorkflowScoped} agents are handled correctly.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class WorkflowContextTests {

    @Inject
    ExecutionTraceRecorder trace;

    @Inject
    LifecycleRecorder lifecycle;

    @Inject
    Event<OuterEvent> outerEvents;

    @Deployment
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "workflowcontext.war")
                .addClasses(
                        OuterEvent.class, InnerEvent.class, Note.class,
                        OuterAgent.class, InnerAgent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record OuterEvent(String payload) {
    }

    public record InnerEvent(String payload) {
    }

    public record Note(String value) {
    }

    /**
     * An outer workflow that, on its action, triggers a nested inner workflow.
     */
    @Agent
    @WorkflowScoped
    public static class OuterAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Inject
        LifecycleRecorder lifecycle;

        /**
         * The outcome's query with [tck:history] is expected by the tests to return only this
         * workflow's conversation, turn:outer here.
         */
        @Inject
        LargeLanguageModel llm;

        @Inject
        Event<InnerEvent> innerEvents;

        /**
         * The id returned by postConstruct is passed back to preDestroy so the recorder can pair
         * both calls with this instance.
         */
        private String instanceId;

        @PostConstruct
        void init() {
            instanceId = lifecycle.postConstruct(OuterAgent.class);
        }

        @Trigger
        public Note onEvent(@Observes OuterEvent event) {
            trace.record(Phase.TRIGGER, "outerTrigger", event);
            // The test checks that the outer outcome still receives this "outer" note after the
            // whole inner workflow has run.
            return new Note("outer");
        }

        @Action
        public void act(OuterEvent event) {
            // This query is the outer workflow's only turn, so its history afterwards is expected
            // to read turn:outer.
            trace.record(Phase.ACTION, "outerAction", llm.query("turn:{}", "outer"));
            // starts a nested workflow — fully processed before this action returns
            innerEvents.fire(new InnerEvent("inner"));
        }

        @Outcome
        public void finish(Note note) {
            // The argument order is fixed: note value, history, destroyed inner count, destroyed
            // outer count; the tests read indices 0 to 3 and expect, for example, 1 and 0 for the
            // last two.
            trace.record(Phase.OUTCOME, "outerOutcome", note.value(),
                    llm.query(TckPrompts.HISTORY),
                    lifecycle.destroyed(InnerAgent.class).size(),
                    lifecycle.destroyed(OuterAgent.class).size());
        }

        @PreDestroy
        void destroy() {
            lifecycle.preDestroy(OuterAgent.class, instanceId);
        }
    }

    /**
     * An inner workflow: the outer's action fires a nested event, which only this agent observes.
     */
    @Agent
    @WorkflowScoped
    public static class InnerAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Inject
        LifecycleRecorder lifecycle;

        @Inject
        LargeLanguageModel llm;

        private String instanceId;

        @PostConstruct
        void init() {
            instanceId = lifecycle.postConstruct(InnerAgent.class);
        }

        @Trigger
        public Note onEvent(@Observes InnerEvent event) {
            trace.record(Phase.TRIGGER, "innerTrigger", event);
            // A distinct note value lets the inner outcome's arguments be told apart from the
            // outer's.
            return new Note("inner");
        }

        @Action
        public void act(InnerEvent event) {
            trace.record(Phase.ACTION, "innerAction", llm.query("turn:{}", "inner"));
        }

        @Outcome
        public void finish(Note note) {
            // The tests expect index 1 to read turn:inner, showing the outer turn is absent from
            // this conversation.
            trace.record(Phase.OUTCOME, "innerOutcome", note.value(),
                    llm.query(TckPrompts.HISTORY));
        }

        @PreDestroy
        void destroy() {
            lifecycle.preDestroy(InnerAgent.class, instanceId);
        }
    }

    @Test
    public void nestedTriggerStartsItsOwnWorkflow() {
        runNestedWorkflows();

        // The inner workflow runs in full, then control returns to the outer one
        assertEquals(List.of(
                "outerTrigger", "outerAction",
                "innerTrigger", "innerAction", "innerOutcome",
                "outerOutcome"),
                trace.methodNames());

        // Exactly one inner instance; every constructed instance was destroyed again
        assertEquals(1, lifecycle.constructed(InnerAgent.class).size());
        // Comparing the constructed and destroyed collections checks that the same instance ids
        // appear in both, not just equal counts.
        assertEquals(lifecycle.constructed(InnerAgent.class), lifecycle.destroyed(InnerAgent.class));

        // The nested workflow was already cleaned up when the outer outcome ran
        assertEquals(1, trace.entry("outerOutcome").args()[2], "Inner instances destroyed before the outer outcome");
    }

    @Test
    public void nestedWorkflowLeavesEnclosingWorkflowIntact() {
        runNestedWorkflows();

        TraceEntry outcome = trace.entry("outerOutcome");
        // The data of the outer workflow are intact even though an entire nested workflow ran inside it
        assertEquals("outer", outcome.args()[0], "Note received by the outer outcome");
        // The enclosing outer instance is only destroyed once its own workflow is finished
        assertEquals(0, outcome.args()[3], "Outer instances destroyed before the outer outcome");

        // Exactly one outer instance serves the trigger, action and outcome, even though a nested
        // workflow runs between them.
        assertEquals(1, lifecycle.constructed(OuterAgent.class).size());
        assertEquals(lifecycle.constructed(OuterAgent.class), lifecycle.destroyed(OuterAgent.class));
    }

    @Test
    public void nestedWorkflowHasItsOwnConversation() {
        runNestedWorkflows();

        // Each workflow sees only its own conversation history
        assertEquals("turn:outer", trace.entry("outerOutcome").args()[1], "Conversation of the outer workflow");
        assertEquals("turn:inner", trace.entry("innerOutcome").args()[1], "Conversation of the inner workflow");
    }

    private void runNestedWorkflows() {
        // All three tests run the same scenario, so both classes and the trace are reset first to
        // leave only this run's records.
        lifecycle.reset(OuterAgent.class);
        lifecycle.reset(InnerAgent.class);
        trace.reset();

        // The tests assert right after this call, relying on both workflows having finished by the
        // time fire returns.
        outerEvents.fire(new OuterEvent("outer"));
    }
}
