/*
 * Checks which agent-method annotations an agent takes from its superclass. Two base classes carry
 * agent annotations but no @Agent. One agent adds only a trigger and relies on the inherited
 * action, one overrides the action without the annotation, and one overrides both trigger and
 * outcome with the annotations repeated. Each test resets the shared recorder, fires that agent's
 * event and compares the recorded names. The base and override bodies record different names, so
 * the trace shows which body ran.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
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
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Inherited agent-method annotations. Annotated methods inherited unchanged
 * from a superclass participate; unannotated overrides do not, and
 * reannotated overrides replace the inherited methods.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class InheritedMethodsTests {

    @Inject ExecutionTraceRecorder trace;

    public static @Deployment Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "inheritedmethods.war")
                .addClasses(
                        BaseActionAgent.class, InheritingAgent.class, InheritEvent.class,
                        OverridingAgent.class, OverrideEvent.class,
                        BaseTriggerOutcomeAgent.class, ReannotatingAgent.class, ReannotateEvent.class
                )
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public static class BaseActionAgent {
        @Inject protected ExecutionTraceRecorder trace;

        @Action
        public void act() {
            trace.record(Phase.ACTION, "act");
        }
    }

    public record InheritEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class InheritingAgent extends BaseActionAgent {
        @Trigger
        public void onEvent(@Observes InheritEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }
    }

    @Inject Event<InheritEvent> inheritEvents;

    @Test
    public void inheritedActionParticipates() {
        trace.reset();
        inheritEvents.fire(new InheritEvent("input"));
        // act appears after the trigger, so the @Action declared only on the base class joined the
        // subclass's workflow.
        Assertions.assertEquals(List.of("onEvent","act"), trace.methodNames());
    }

    public record OverrideEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class OverridingAgent extends BaseActionAgent {
        @Trigger
        public void onEvent(@Observes OverrideEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Override
        public void act() {
            // Recorded by name only. The test expects this name to be absent.
            trace.record("overridingAct");
        }
    }

    @Inject Event<OverrideEvent> overrideEvents;

    @Test
    public void unannotatedOverrideDoesNotParticipate() {
        trace.reset();
        overrideEvents.fire(new OverrideEvent("input"));
        // Invoking act on this instance would run the override and record overridingAct. The
        // absence of that name shows act is not treated as an action once the override drops the
        // annotation.
        Assertions.assertEquals(List.of("onEvent"), trace.methodNames());
    }

    public record ReannotateEvent(String payload) {}

    /**
     * Its trigger observes the same ReannotateEvent; the names baseOnEvent and baseFinish mark the
     * base bodies in the trace.
     */
    public static class BaseTriggerOutcomeAgent {
        @Inject protected ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes ReannotateEvent event) {
            trace.record(Phase.TRIGGER, "baseOnEvent", event);
        }

        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "baseFinish");
        }
    }

    @Agent
    @ApplicationScoped
    public static class ReannotatingAgent extends BaseTriggerOutcomeAgent {
        @Override
        @Trigger
        public void onEvent(@Observes ReannotateEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Override
        @Outcome
        public void finish() {
            trace.record(Phase.OUTCOME, "finish");
        }
    }

    @Inject Event<ReannotateEvent> reannotateEvents;

    @Test
    public void reannotatedOverridesReplaceInheritedPhases() {
        trace.reset();
        reannotateEvents.fire(new ReannotateEvent("input"));
        // Each override appears exactly once and neither base name appears. Because the override
        // body runs whichever declaration is invoked, counting both the inherited and the
        // overriding declarations would record onEvent or finish twice.
        Assertions.assertEquals(List.of("onEvent", "finish"), trace.methodNames());
    }
}
