/*
 * Checks the order in which an agent's non-trigger methods run after one fired event. Each agent
 * declares its methods out of source order and records a phase and name in each. The matching test
 * resets the shared recorder, fires the agent's own event type and compares the recorded sequence
 * with the expected one. The expected sequences show how order values, @Priority values, and a mix
 * of the two across @Action and @Decision combine, with the trigger first and the @Outcome last.
 * Every @Decision returns true, and each expected sequence continues past it to the remaining
 * methods.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.annotation.Priority;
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
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Execution ordering of non-trigger methods: by the order attribute (lower
 * numbers first), by @Priority, with @Priority taking precedence over the
 * order attribute, and with the outcome running last.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class ExecutionOrderTests {

    /**
     * One recorder is read by all five tests, and each test resets it before firing.
     */
    @Inject ExecutionTraceRecorder trace;

    public static @Deployment Archive<?> createDeployment() {
        // Each agent has its own event record, so firing one event type drives only that agent and
        // the recorded sequences do not mix.
        return ShrinkWrap.create(WebArchive.class, "executionorder.war")
                .addClasses(
                        OrderAttributeAgent.class, OrderAttributeEvent.class,
                        PriorityAgent.class, PriorityEvent.class,
                        PriorityOverOrderAgent.class, PriorityOverOrderEvent.class,
                        PriorityAndOrderAgent.class, PriorityAndOrderEvent.class,
                        AnchoredAgent.class, AnchoredEvent.class
                )
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record AnchoredEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class AnchoredAgent {
        @Inject ExecutionTraceRecorder trace;

        // Declared out of execution order; the runtime must still run them in phase order.
        // '@Outcome finish()': must run last, after '@Action act' and '@Decision decide'.
        @Outcome
        public void finish() {
            // This method takes no event parameter, so it records a name only. The test expects it
            // as the fourth entry.
            trace.record(Phase.OUTCOME, "finish");
        }

        // '@Action act(AnchoredEvent)': must run first after the trigger.
        @Action(order = 1)
        public void act(AnchoredEvent event) {
            trace.record(Phase.ACTION, "act", event);
        }

        // '@Decision decide(AnchoredEvent)': runs second, after '@Action act'.
        @Decision(order = 2)
        public boolean decide(AnchoredEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            // The expected sequence continues to finish after this true result.
            return true;
        }

        @Trigger
        public void onEvent(@Observes AnchoredEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }
    }

    @Inject Event<AnchoredEvent> anchoredEvents;

    @Test
    public void phasesExecuteInExplicitOrderRegardlessOfDeclaration() {
        trace.reset();
        anchoredEvents.fire(new AnchoredEvent("test"));
        // Phases and names are checked separately: the phases show OUTCOME comes last, and the
        // names show which action and decision ran.
        Assertions.assertEquals(
                List.of(Phase.TRIGGER, Phase.ACTION, Phase.DECISION, Phase.OUTCOME),
                trace.phases());
        Assertions.assertEquals(
                List.of("onEvent", "act", "decide", "finish"),
                trace.methodNames());
    }

    public record OrderAttributeEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class OrderAttributeAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes OrderAttributeEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        // Declared out of order, must run third:
        @Action(order = 3)
        public void third() {
            // Its order of 3 is the highest of the three non-trigger methods, so it is expected
            // last even though it is declared first.
            trace.record(Phase.ACTION, "third");
        }

        // Must run second:
        @Decision(order = 2)
        public boolean second() {
            trace.record(Phase.DECISION, "second");
            return true;
        }

        // Must run first:
        @Action(order = 1)
        public void first() {
            trace.record(Phase.ACTION, "first");
        }
    }

    @Inject Event<OrderAttributeEvent> orderAttributeEvents;

    @Test
    public void orderAttributeIsHonored() {
        trace.reset();
        orderAttributeEvents.fire(new OrderAttributeEvent("x"));
        // The expected order follows the order values 1, 2, 3 across both actions and the
        // decision. Actions and decisions are therefore ranked in one sequence, not grouped by
        // kind.
        Assertions.assertEquals(
                List.of("onEvent", "first", "second", "third"),
                trace.methodNames());
    }

    public record PriorityEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class PriorityAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes PriorityEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Action @Priority(3)
        public void third() {
            trace.record(Phase.ACTION, "third");
        }

        @Decision @Priority(2)
        public boolean second() {
            trace.record(Phase.DECISION, "second");
            return true;
        }

        @Action @Priority(1)
        public void first() {
            trace.record(Phase.ACTION, "first");
        }
    }

    @Inject Event<PriorityEvent> priorityEvents;

    @Test
    public void priorityIsHonored() {
        trace.reset();
        priorityEvents.fire(new PriorityEvent("x"));
        // first, second and third match priorities 1, 2 and 3, again mixing actions and a decision
        // in one sequence.
        Assertions.assertEquals(
                List.of("onEvent", "first", "second", "third"),
                trace.methodNames());
    }

    public record PriorityOverOrderEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class PriorityOverOrderAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes PriorityOverOrderEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        // Runs second because @Priority(3):
        @Action(order = 1) @Priority(3)
        public void runsThird() {
            trace.record(Phase.ACTION, "runsThird");
        }

        // Runs first because @Priority(1):
        @Action(order = 3) @Priority(1)
        public void runsFirst() {
            trace.record(Phase.ACTION, "runsFirst");
        }
    }

    @Inject Event<PriorityOverOrderEvent> priorityOverOrderEvents;

    @Test
    public void priorityTakesPrecedenceOverOrder() {
        trace.reset();
        priorityOverOrderEvents.fire(new PriorityOverOrderEvent("x"));
        // runsFirst has order 3 but @Priority(1), and runsThird has order 1 but @Priority(3).
        // Ranking by order would put runsThird first, so this list holds only if @Priority
        // decides.
        Assertions.assertEquals(
                List.of("onEvent", "runsFirst", "runsThird"),
                trace.methodNames());
    }

    public record PriorityAndOrderEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class PriorityAndOrderAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes PriorityAndOrderEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        // Runs third:
        @Action @Priority(3)
        public void third() {
            trace.record(Phase.ACTION, "third");
        }

        // Runs second:
        @Decision(order = 2)
        public boolean second() {
            trace.record(Phase.DECISION, "second");
            return true;
        }

        // Runs first:
        @Action @Priority(1)
        public void first() {
            trace.record(Phase.ACTION, "first");
        }
    }

    @Inject Event<PriorityAndOrderEvent> priorityAndOrderEvents;

    @Test
    public void priorityAndOrderKeysAreComparedTogether() {
        trace.reset();
        priorityAndOrderEvents.fire(new PriorityAndOrderEvent("x"));
        // Each method has only one key: priorities 1 and 3 on the actions and order 2 on the
        // decision. The expected list puts the order-2 decision between the two priorities, so
        // both kinds of key are compared on one scale.
        Assertions.assertEquals(
                List.of("onEvent", "first", "second", "third"),
                trace.methodNames());
    }
}
