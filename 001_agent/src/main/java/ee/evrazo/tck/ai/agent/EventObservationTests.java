/*
 * Checks how agents receive fired CDI events. An application-scoped agent's plain observer method
 * runs on its own without starting the workflow, and a @Trigger method without @Observes still
 * starts the workflow. That second rule is tested both for an application-scoped agent and for one
 * declared with @Agent alone. Each test resets the shared ExecutionTraceRecorder, fires one event
 * through an injected Event, and compares what the agents recorded, in order, with the expected
 * method names or phases. Each agent listens to its own event record type, so one test's event is
 * meant to reach only that test's agent.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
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
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Event observation by agents. An application-scoped agent may declare a
 * general observer method, and a Trigger method with no @Observes parameter
 * still starts the workflow for application-scoped and workflow-scoped agents.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class EventObservationTests {

    /**
     * The test reads from this recorder the entries the agents wrote through their own injected
     * recorders, so all of them must be the same recorder.
     */
    @Inject ExecutionTraceRecorder trace;

    /**
     * The empty beans.xml makes the archive a bean archive, so CDI discovers the agents and their
     * observer methods.
     */
    public static @Deployment Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "eventobservation.war")
                .addClasses(
                        GeneralObserverAgent.class,
                        GeneralObserverTriggerEvent.class, GeneralObservationEvent.class,
                        AppScopedImplicitObservesAgent.class, AppScopedImplicitObservesEvent.class,
                        WorkflowScopedImplicitObservesAgent.class, WorkflowScopedImplicitObservesEvent.class
                )
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /**
     * Nothing here fires this event, so the trigger below never runs. Any TRIGGER entry in the
     * first test would therefore make it fail.
     */
    public record GeneralObserverTriggerEvent(String payload) {}
    public record GeneralObservationEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class GeneralObserverAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onTriggerEvent(@Observes GeneralObserverTriggerEvent event) {
            trace.record(Phase.TRIGGER, "onTriggerEvent", event);
        }

        public void onGeneralEvent(@Observes GeneralObservationEvent event) {
            // Recorded through the overload that takes no phase. The first test expects this to be
            // the only entry, which shows the plain observer ran without starting a workflow.
            trace.record("onGeneralEvent", event);
        }
    }

    @Inject Event<GeneralObservationEvent> generalObservationEvents;

    @Test
    public void applicationScopedAgentObservesViaGeneralObserver() {
        // Cleared first because, with one test instance per class, the recorder still holds
        // entries from earlier tests.
        trace.reset();
        generalObservationEvents.fire(new GeneralObservationEvent("test"));
        // Expecting exactly one name catches both a missing call and a trigger or workflow step
        // running alongside it.
        Assertions.assertEquals(List.of("onGeneralEvent"), trace.methodNames());
    }

    public record AppScopedImplicitObservesEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class AppScopedImplicitObservesAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(AppScopedImplicitObservesEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Action
        public void act(AppScopedImplicitObservesEvent event) {
            // Recorded under ACTION so the test can tell that the workflow went past the trigger.
            trace.record(Phase.ACTION, "act", event);
        }
    }

    @Inject Event<AppScopedImplicitObservesEvent> appScopedImplicitObservesEvents;

    @Test
    public void applicationScopedTriggerWithoutObservesRunsWorkflow() {
        trace.reset();
        appScopedImplicitObservesEvents.fire(new AppScopedImplicitObservesEvent("test"));
        // The trigger alone would give a one-element list, so this also checks that the action ran
        // and that it ran second.
        Assertions.assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());
        // Records compare by value, so a new equal instance matches. args()[0] is the event that
        // was passed to record after the name.
        Assertions.assertEquals(new AppScopedImplicitObservesEvent("test"), trace.entry(Phase.TRIGGER).args()[0]);
    }

    public record WorkflowScopedImplicitObservesEvent(String payload) {}

    /**
     * Apart from declaring no scope annotation, this agent matches the one above, so any different
     * outcome comes from scope alone.
     */
    @Agent
    public static class WorkflowScopedImplicitObservesAgent {
        @Inject ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(WorkflowScopedImplicitObservesEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Action
        public void act(WorkflowScopedImplicitObservesEvent event) {
            trace.record(Phase.ACTION, "act", event);
        }
    }

    @Inject Event<WorkflowScopedImplicitObservesEvent> workflowScopedImplicitObservesEvents;

    @Test
    public void workflowScopedTriggerWithoutObservesRunsWorkflow() {
        trace.reset();
        workflowScopedImplicitObservesEvents.fire(new WorkflowScopedImplicitObservesEvent("test"));
        Assertions.assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());
        // Same two checks as the application-scoped case: the phase sequence, then the event
        // handed to the trigger.
        Assertions.assertEquals(new WorkflowScopedImplicitObservesEvent("test"), trace.entry(Phase.TRIGGER).args()[0]);
    }
}
