/*
 * Five agents each observe their own event type, record every method they run into the injected
 * ExecutionTraceRecorder, and put @Valid on the parameter of one kind of method. Each test resets
 * the trace, fires an event whose payload breaks a constraint, and compares the recorded phases to
 * see which methods ran before validation stopped the chain. When the failure leaves fire, its
 * cause chain is searched for a ConstraintViolationException, because it may arrive wrapped. Where
 * an agent has an @OnException handler that accepts the violation, the test instead expects the
 * handler to run and fire to return normally.
 */
package ee.evrazo.tck.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ee.evrazo.tck.ai.agent.framework.Causes;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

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
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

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
import org.junit.jupiter.api.function.Executable;

/**
 * Verifies the integration with Jakarta Validation: a parameter annotated with {@code @Valid} is
 * validated before the invocation of every kind of agent method — trigger, decision, action, outcome,
 * and exception handler.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class ValidationTests {

    /**
     * The tests read, through this field, the phases the agents recorded, so each test calls reset
     * first to keep earlier firings out of the lists it compares.
     */
    @Inject
    ExecutionTraceRecorder trace;

    /**
     * Each agent's trigger observes exactly one of these event types, so the field a test fires
     * through decides which agent runs.
     */
    @Inject
    Event<TriggerValidationEvent> triggerEvents;

    @Inject
    Event<DecisionValidationEvent> decisionEvents;

    @Inject
    Event<ActionValidationEvent> actionEvents;

    @Inject
    Event<OutcomeValidationEvent> outcomeEvents;

    @Inject
    Event<HandlerValidationEvent> handlerEvents;

    @Deployment
    public static Archive<?> createDeployment() {
        // Every agent, event record, input record and the exception class go into one archive; the
        // empty beans.xml makes it a bean archive.
        return ShrinkWrap.create(WebArchive.class, "validation.war")
                .addClasses(
                        InputData.class,
                        TriggerValidatedAgent.class, TriggerValidationEvent.class,
                        DecisionValidatedAgent.class, DecisionValidationEvent.class,
                        ActionValidatedAgent.class, ActionValidationEvent.class,
                        OutcomeValidatedAgent.class, OutcomeValidationEvent.class,
                        HandlerValidatedAgent.class, HandlerValidationEvent.class, HandlerInput.class,
                        AgentDomainException.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record InputData(@NotNull String value) {
    }

    public record TriggerValidationEvent(@NotNull String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class TriggerValidatedAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public void onEvent(@Observes @Valid TriggerValidationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        /**
         * The action takes the event because the trigger returns nothing; it runs only when the
         * trigger ran, giving TRIGGER then ACTION in the valid case.
         */
        @Action
        public void act(TriggerValidationEvent event) {
            trace.record(Phase.ACTION, "act", event);
        }
    }

    @Test
    public void invalidTriggerEventIsValidatedBeforeTrigger() {
        trace.reset();

        // A null payload breaks @NotNull, so nothing is recorded at all, as the assertion below
        // expects.
        assertConstraintViolationPropagates(() -> triggerEvents.fire(new TriggerValidationEvent(null)));

        // Validation failed before the trigger ran: neither the trigger nor the action was invoked
        assertEquals(List.of(), trace.phases());
    }

    /**
     * This event has no constraint, so the trigger accepts a null payload and the failure surfaces
     * at the decision instead.
     */
    public record DecisionValidationEvent(String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class DecisionValidatedAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public InputData onEvent(@Observes DecisionValidationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
            // Building the record does not validate it, so a null payload yields an InputData
            // holding null without error; only the @Valid decision parameter catches it.
            return new InputData(event.payload());
        }

        /**
         * The order values put decide before act; returning true lets the action run, which gives
         * TRIGGER, DECISION, ACTION for a valid payload.
         */
        @Decision(order = 1)
        public boolean decide(@Valid InputData data) {
            trace.record(Phase.DECISION, "decide", data);
            return true;
        }

        @Action(order = 2)
        public void act(InputData data) {
            trace.record(Phase.ACTION, "act", data);
        }
    }

    @Test
    public void invalidDecisionParameterIsValidatedBeforeDecision() {
        trace.reset();

        assertConstraintViolationPropagates(() -> decisionEvents.fire(new DecisionValidationEvent(null)));

        // The trigger produced an invalid value: the decision was not invoked, so the action not either
        assertEquals(List.of(Phase.TRIGGER), trace.phases());
    }

    public record ActionValidationEvent(String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class ActionValidatedAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public InputData onEvent(@Observes ActionValidationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
            return new InputData(event.payload());
        }

        @Action
        public void act(@Valid InputData data) {
            trace.record(Phase.ACTION, "act", data);
        }

        @OnException
        public void onInvalid(ConstraintViolationException ex) {
            trace.record(Phase.ON_EXCEPTION, "onInvalid", ex);
        }
    }

    @Test
    public void invalidActionParameterIsValidatedBeforeAction() {
        trace.reset();

        // The action is not invoked; the handler receives the violation instead
        actionEvents.fire(new ActionValidationEvent(null));

        // TRIGGER followed by ON_EXCEPTION, with no ACTION between them, shows act was never
        // entered.
        assertEquals(List.of(Phase.TRIGGER, Phase.ON_EXCEPTION), trace.phases());
        // args()[0] is the single argument the handler recorded, which is the exception it
        // received.
        assertInstanceOf(ConstraintViolationException.class,
                trace.entry(Phase.ON_EXCEPTION).args()[0]);
    }

    public record OutcomeValidationEvent(String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class OutcomeValidatedAgent {

        @Inject
        ExecutionTraceRecorder trace;

        /**
         * The trigger returns nothing, so act receives the event, and act's returned value is what
         * reaches the outcome.
         */
        @Trigger
        public void onEvent(@Observes OutcomeValidationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Action
        public InputData act(OutcomeValidationEvent event) {
            trace.record(Phase.ACTION, "act", event);
            // With a null payload this returns an InputData that breaks @NotNull, which the
            // outcome's @Valid parameter then rejects.
            return new InputData(event.payload());
        }

        @Outcome
        public void finish(@Valid InputData data) {
            trace.record(Phase.OUTCOME, "finish", data);
        }
    }

    @Test
    public void invalidOutcomeParameterIsValidatedBeforeOutcome() {
        trace.reset();

        // This agent has no @OnException handler, so the violation is expected to leave fire.
        assertConstraintViolationPropagates(() -> outcomeEvents.fire(new OutcomeValidationEvent(null)));

        // The action produced an invalid value: the outcome was not invoked
        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());
    }

    @Test
    public void validParametersPassValidation() {
        trace.reset();
        // A payload of "ok" satisfies every constraint, so each agent runs its full chain; the
        // ActionValidatedAgent handler is not recorded in this case.
        triggerEvents.fire(new TriggerValidationEvent("ok"));
        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());

        trace.reset();
        decisionEvents.fire(new DecisionValidationEvent("ok"));
        assertEquals(List.of(Phase.TRIGGER, Phase.DECISION, Phase.ACTION), trace.phases());

        trace.reset();
        actionEvents.fire(new ActionValidationEvent("ok"));
        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());

        trace.reset();
        outcomeEvents.fire(new OutcomeValidationEvent("ok"));
        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION, Phase.OUTCOME), trace.phases());
    }

    /**
     * A domain exception distinct from the validation one, so the test can tell which of the two
     * propagated.
     */
    public static class AgentDomainException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public AgentDomainException(String message) {
            super(message);
        }
    }

    public record HandlerInput(@NotBlank String note) {
    }

    public record HandlerValidationEvent(String note) {
    }

    @Agent
    @ApplicationScoped
    public static class HandlerValidatedAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        public HandlerInput onEvent(@Observes HandlerValidationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
            // The trigger's HandlerInput is the value later passed to the handler's @Valid
            // parameter; a note of " " makes it invalid.
            return new HandlerInput(event.note());
        }

        @Action
        public void act(HandlerValidationEvent event) {
            trace.record(Phase.ACTION, "act", event);
            // Throwing here routes control to handle, whose exception parameter matches this type.
            throw new AgentDomainException("action failed");
        }

        @OnException
        public void handle(AgentDomainException ex, @Valid HandlerInput input) {
            trace.record(Phase.ON_EXCEPTION, "handle", ex, input);
        }
    }

    @Test
    public void invalidHandlerParameterPropagatesWithoutRunningHandler() {
        trace.reset();

        // The handler is registered for AgentDomainException, which the action throws; its @Valid
        // parameter receives a blank note, so the violation propagates instead of the handled exception.
        Throwable thrown = assertThrows(Throwable.class, () -> handlerEvents.fire(new HandlerValidationEvent(" ")));

        // Causes.first is given both exception types, and the assertion requires the result to be
        // the validation exception, not the domain exception the handler was meant to take.
        assertInstanceOf(ConstraintViolationException.class,
                Causes.first(thrown, ConstraintViolationException.class, AgentDomainException.class),
                "The validation exception, not the handled one, must propagate");

        // The handler method never ran: the violation was thrown before its invocation
        assertEquals(List.of(Phase.TRIGGER, Phase.ACTION), trace.phases());
    }

    /**
     * Runs {@code fire} and asserts that a {@link ConstraintViolationException} propagates, searching
     * the cause chain since it may be wrapped.
     */
    private static void assertConstraintViolationPropagates(Executable fire) {
        // assertThrows is given Throwable, so any thrown type passes this step; Causes.first then
        // looks for the violation among the causes.
        Throwable thrown = assertThrows(Throwable.class, fire);
        assertInstanceOf(ConstraintViolationException.class,
                Causes.first(thrown, ConstraintViolationException.class));
    }
}
