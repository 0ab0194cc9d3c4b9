/*
 * Checks how the agent runtime fills the parameters of an agent's Trigger, Decision, Action and
 * Outcome methods. Each test resets the shared trace, fires one event record through an injected
 * CDI Event, and then reads back the phases and argument arrays that the matching agent recorded.
 * The five agents cover five cases: the event itself in every phase, return values passed forward,
 * two returns of the same type, details carried inside a Result, and an LLM handle beside an
 * ordinary bean. The assertions run straight after fire, so they rely on the whole agent run
 * finishing inside that call.
 */
package ee.evrazo.tck.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.LargeLanguageModel;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Result;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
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
 * Verifies that the parameters passed to agent methods are resolved from the
 * triggering event, the values returned by earlier methods and Jakarta
 * Contexts and Dependency Injection objects.
 * <p>
 * The events and outputs are records so that equality assertions compare
 * content rather than identity. Each agent records the arguments it actually
 * received and the tests assert that they carry the expected data.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class ParameterResolutionTests {

    /**
     * The agents write to this recorder and the tests read phases and arguments from it. With one
     * test instance per class, each test resets it before firing so entries left by earlier tests
     * do not show up in its phase list.
     */
    @Inject
    ExecutionTraceRecorder trace;

    @Inject
    Event<EventParameterEvent> eventParameterEvents;

    @Inject
    Event<DataPropagationEvent> dataPropagationEvents;

    @Inject
    Event<SameTypeEvent> sameTypeEvents;

    @Inject
    Event<ResultDetailsEvent> resultDetailsEvents;

    @Inject
    Event<LlmAndBeanEvent> llmAndBeanEvents;

    /**
     * Every agent, event record, output record and bean the tests touch is added by class, so each
     * one is present in the deployed archive.
     */
    @Deployment
    public static Archive<?> createDeployment() {
        return ShrinkWrap
                .create(WebArchive.class, "parameterresolution.war")
                .addClasses(
                        EventParameterAgent.class, EventParameterEvent.class,
                        DataPropagationAgent.class, DataPropagationEvent.class, TriggerOutput.class, DecisionOutput.class, ActionOutput.class,
                        SameTypeAgent.class, SameTypeEvent.class, SameTypeOutput.class,
                        ResultDetailsAgent.class, ResultDetailsEvent.class, DecisionDetails.class,
                        LlmAndBeanAgent.class, LlmAndBeanEvent.class, ParameterBean.class)
                // An empty beans.xml marks the archive as a bean archive.
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record EventParameterEvent(String payload) {
        // Data-carrying event: the equality-based assertions below rely on
        // record equality.
    }

    /**
     * The agent receives the triggering event as a parameter in every
     * phase.
     */
    @Agent
    @ApplicationScoped
    public static class EventParameterAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@jakarta.enterprise.event.Observes EventParameterEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        /**
         * Returns true, and the test expects the Action to follow it in the trace.
         */
        @Decision(order = 1)
        public boolean decide(EventParameterEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            return true;
        }

        @Action(order = 2)
        public void act(EventParameterEvent event) {
            trace.record(Phase.ACTION, "act", event);
        }

        @Outcome
        public void finish(EventParameterEvent event) {
            trace.record(Phase.OUTCOME, "finish", event);
        }
    }

    /**
     * The triggering event is the data seed: each phase must receive it as an
     * argument.
     */
    @Test
    public void triggeringEventIsResolvedInEveryPhase() {
        trace.reset();
        eventParameterEvents.fire(new EventParameterEvent("event-payload"));

        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION, Phase.OUTCOME),
                trace.phases());

        // Each object the loop gets from argsAt(0) is compared with a fresh record holding the
        // same payload, so the check passes on equal content even when the runtime hands over a
        // different instance.
        for (Object event : trace.argsAt(0)) {
            assertEquals(new EventParameterEvent("event-payload"), event);
        }
    }

    public record DataPropagationEvent(String input) {
        // Data-carrying event seed.
    }

    /**
     * Value returned by the trigger method.
     */
    public record TriggerOutput(String fromTrigger) {
        // Returned by the @Trigger method.
    }

    public record DecisionOutput(String fromDecision) {
        // Returned by the @Decision method.
    }

    public record ActionOutput(String fromAction) {
        // Returned by the @Action method.
    }

    /**
     * Data flows through the phases: the trigger returns a {@code TriggerOutput},
     * the Decision receives the event and the {@code TriggerOutput} and returns a
     * {@code DecisionOutput}, the Action receives the {@code TriggerOutput} and
     * the {@code DecisionOutput} and returns an {@code ActionOutput}, and the
     * Outcome receives all of the above.
     */
    @Agent
    @ApplicationScoped
    public static class DataPropagationAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public TriggerOutput onEvent(@jakarta.enterprise.event.Observes DataPropagationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
            // Worked example: input "input" gives "trigger:input", the Decision turns that into
            // "decision:trigger:input", and the Action into
            // "action:trigger:input+decision:trigger:input".
            return new TriggerOutput("trigger:" + event.input());
        }

        @Decision(order = 1)
        public DecisionOutput decide(DataPropagationEvent event, TriggerOutput trigger) {
            // The arguments are recorded in declaration order, event then TriggerOutput, and the
            // tests index into that order.
            trace.record(Phase.DECISION, "decide", event, trigger);
            return new DecisionOutput("decision:" + trigger.fromTrigger());
        }

        /**
         * Declares only the two earlier outputs and no event, so the runtime supplies just the
         * values this method asks for.
         */
        @Action(order = 2)
        public ActionOutput act(TriggerOutput trigger, DecisionOutput decision) {
            trace.record(Phase.ACTION, "act", trigger, decision);
            return new ActionOutput("action:" + trigger.fromTrigger() + "+" + decision.fromDecision());
        }

        @Outcome
        public void finish(DataPropagationEvent event, TriggerOutput trigger,
                DecisionOutput decision, ActionOutput action) {
            // Records event, trigger, decision and action in that order, which is the index order
            // allPhaseOutputsAreInjectableInOutcome checks.
            trace.record(Phase.OUTCOME, "finish", event, trigger, decision, action);
        }
    }

    /** The Decision receives the {@code TriggerOutput} returned by the Trigger. */
    @Test
    public void triggerOutputIsInjectableInDecision() {
        trace.reset();
        dataPropagationEvents.fire(new DataPropagationEvent("input"));

        // Index 1 because decide records the event first and the TriggerOutput second.
        TriggerOutput atDecision = assertInstanceOf(TriggerOutput.class,
                trace.entry(Phase.DECISION).args()[1]);
        assertEquals("trigger:input", atDecision.fromTrigger());
    }

    /** The Action receives the {@code DecisionOutput} returned by the Decision. */
    @Test
    public void decisionOutputIsInjectableInAction() {
        trace.reset();
        dataPropagationEvents.fire(new DataPropagationEvent("input"));

        // Index 1 is the DecisionOutput since act records the TriggerOutput first; the value
        // "decision:trigger:input" shows it was built from the trigger's output.
        DecisionOutput atAction = assertInstanceOf(DecisionOutput.class,
                trace.entry(Phase.ACTION).args()[1]);
        assertEquals("decision:trigger:input", atAction.fromDecision());
    }

    /** The Outcome receives the outputs of all preceding methods. */
    @Test
    public void allPhaseOutputsAreInjectableInOutcome() {
        trace.reset();
        dataPropagationEvents.fire(new DataPropagationEvent("input"));

        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION, Phase.OUTCOME),
                trace.phases());

        // The Outcome receives the triggering event and the output of each
        // preceding method.
        Object[] outcomeArgs = trace.entry(Phase.OUTCOME).args();
        // Only the types are checked here; the contents of the trigger and decision outputs are
        // checked by the two tests above.
        assertInstanceOf(DataPropagationEvent.class, outcomeArgs[0]);
        assertInstanceOf(TriggerOutput.class, outcomeArgs[1]);
        assertInstanceOf(DecisionOutput.class, outcomeArgs[2]);
        assertInstanceOf(ActionOutput.class, outcomeArgs[3]);
    }

    public record SameTypeEvent(String input) {
        // Data-carrying event seed.
    }

    /** Output type returned by both the Decision and the Action. */
    public record SameTypeOutput(String marker) {
        // Distinguisher for two values of the same runtime type reaching the outcome.
    }

    /**
     * Both the Decision and the Action return a {@code SameTypeOutput}. The
     * Outcome declares a single {@code SameTypeOutput} parameter and must
     * receive the most recently returned one.
     */
    @Agent
    @ApplicationScoped
    public static class SameTypeAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@jakarta.enterprise.event.Observes SameTypeEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Decision(order = 1)
        public SameTypeOutput decide(SameTypeEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            // The two methods return the same type with different markers, "decision" here and
            // "action" below, so the Outcome's argument shows which one it was given.
            return new SameTypeOutput("decision");
        }

        @Action(order = 2)
        public SameTypeOutput act(SameTypeEvent event) {
            trace.record(Phase.ACTION, "act", event);
            return new SameTypeOutput("action");
        }

        /**
         * Asks for a single SameTypeOutput although two have been returned by this point; the test
         * expects the Action's, the later one.
         */
        @Outcome
        public void finish(SameTypeOutput latest) {
            trace.record(Phase.OUTCOME, "finish", latest);
        }
    }

    /**
     * Both methods return the same runtime type; the Outcome must receive the
     * most recently returned object, which is the Action's.
     */
    @Test
    public void mostRecentlyReturnedObjectWins() {
        trace.reset();
        sameTypeEvents.fire(new SameTypeEvent("input"));

        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION, Phase.OUTCOME),
                trace.phases());

        SameTypeOutput latest = assertInstanceOf(SameTypeOutput.class,
                trace.entry(Phase.OUTCOME).args()[0]);
        // "action" rather than "decision" confirms that the later return replaced the earlier one
        // for this type.
        assertEquals("action", latest.marker());
    }

    public record ResultDetailsEvent(String input) {
        // Data-carrying event seed.
    }

    /** Details carried by the {@link Result} returned by the Decision. */
    public record DecisionDetails(String value) {
        // Data carried by the Result instance returned by the Decision.
    }

    /**
     * The Decision returns a {@link Result} instance rather than a simple
     * boolean. The Action declares the {@code DecisionDetails} record as a
     * parameter; the container hands the details inside the Result to the
     * Action through type-based resolution.
     */
    @Agent
    @ApplicationScoped
    public static class ResultDetailsAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@jakarta.enterprise.event.Observes ResultDetailsEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Decision(order = 1)
        public Result decide(ResultDetailsEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            // Returns a Result holding true and a DecisionDetails; with input "input" the details
            // value is "details:input", which the test expects to reach the Action.
            return new Result(true, new DecisionDetails("details:" + event.input()));
        }

        @Action(order = 2)
        public void act(DecisionDetails details) {
            trace.record(Phase.ACTION, "act", details);
        }
    }

    /**
     * The {@code DecisionDetails} carried by the Result is resolved as a
     * parameter of the Action by its runtime type.
     */
    @Test
    public void resultDetailsAreInjectableByRuntimeType() {
        trace.reset();
        resultDetailsEvents.fire(new ResultDetailsEvent("input"));

        // This agent has no Outcome method, so the expected phases stop at ACTION.
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION), trace.phases());

        DecisionDetails atAction = assertInstanceOf(DecisionDetails.class,
                trace.entry(Phase.ACTION).args()[0]);
        assertEquals("details:input", atAction.value());
    }

    public record LlmAndBeanEvent(String payload) {
        // Data-carrying event seed.
    }

    /**
     * An ordinary CDI bean that an agent method may request as a
     * parameter.
     */
    @ApplicationScoped
    public static class ParameterBean {
    }

    /**
     * The trigger declares {@code LargeLanguageModel} as a parameter; the
     * action declares {@code LargeLanguageModel} and a CDI-managed
     * {@code ParameterBean}.
     */
    @Agent
    @ApplicationScoped
    public static class LlmAndBeanAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@jakarta.enterprise.event.Observes LlmAndBeanEvent event,
                LargeLanguageModel llm) {
            // The handle is recorded second, after the event, which is why the test reads
            // args()[1] for the Trigger.
            trace.record(Phase.TRIGGER, "onEvent", event, llm);
        }

        /**
         * Has no order attribute and the agent has no Decision; the tests still expect the Action
         * straight after the Trigger.
         */
        @Action
        public void act(LargeLanguageModel llm, ParameterBean bean) {
            trace.record(Phase.ACTION, "act", llm, bean);
        }
    }

    /**
     * The LLM handle is resolved as a parameter of the trigger and action
     * methods.
     */
    @Test
    public void llmIsResolvedAsParameter() {
        trace.reset();
        llmAndBeanEvents.fire(new LlmAndBeanEvent("payload"));

        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());

        assertInstanceOf(LargeLanguageModel.class, trace.entry(Phase.TRIGGER).args()[1]);
        assertInstanceOf(LargeLanguageModel.class, trace.entry(Phase.ACTION).args()[0]);
    }

    /**
     * A regular CDI bean is resolved as a parameter alongside other
     * method parameters.
     */
    @Test
    public void cdiBeanIsResolvedAsParameter() {
        trace.reset();
        // Fires the same event as llmIsResolvedAsParameter; the reset above keeps that test's
        // entries out of this phase check.
        llmAndBeanEvents.fire(new LlmAndBeanEvent("payload"));

        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());

        // Index 1 because act records the LLM handle first and the bean second.
        assertInstanceOf(ParameterBean.class, trace.entry(Phase.ACTION).args()[1]);
    }
}
