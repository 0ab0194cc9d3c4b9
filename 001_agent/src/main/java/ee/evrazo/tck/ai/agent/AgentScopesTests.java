/*
 * Checks, inside an Arquillian deployment, how many agent instances the container creates and when
 * it destroys them, for workflow-scoped and application-scoped agents. Each test fires CDI events
 * whose observers are @Trigger callbacks. The agents write every callback to a shared
 * ExecutionTraceRecorder, together with the instance id they got from LifecycleRecorder in
 * @PostConstruct. The tests then compare the recorded phase order, the instance id seen by each
 * callback, and the lists of constructed and destroyed ids. Tests that change the static Ending
 * restore COMPLETES in a finally block, so the next test starts from the default behaviour.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.LifecycleRecorder;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.OnException;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.ai.agent.WorkflowScoped;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.Collections;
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
 * Verifies the lifecycle of an agent instance for the {@code @WorkflowScoped} and
 * {@code @ApplicationScoped} scopes an agent class may be bound to.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class AgentScopesTests {

  @Deployment
  public static Archive<?> createDeployment() {
    // The empty beans.xml under WEB-INF turns on CDI bean discovery for the archive, so the agents
    // and their observer methods become beans.
    return ShrinkWrap.create(WebArchive.class, "agentscopes.war")
        .addClasses(
            WorkflowScopedAgent.class,
            WorkflowScopedAgent.Ending.class,
            WorkflowScopedAgent.RecoverableFailure.class,
            WorkflowScopedEvent.class,
            ApplicationScopedAgent.class,
            ApplicationScopedEvent.class)
        .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
  }

  /**
   * Both recorders are injected into the test instance and into the agents, so the tests read back
   * what the callbacks wrote; the test instance is shared by every method (PER_CLASS), so each
   * test resets what it reads.
   */
  @Inject ExecutionTraceRecorder trace;
  @Inject LifecycleRecorder lifecycle;
  @Inject Event<WorkflowScopedEvent> workflowScopedEvents;
  @Inject Event<ApplicationScopedEvent> applicationScopedEvents;

  public record WorkflowScopedEvent(String payload) {}

  /**
   * Its {@code @Action} fails only if its configuration asks it to, and it records its contextual
   * instance as {@link ExecutionTraceRecorder} arguments so a reader can identify the instance.
   */
  @Agent
  @WorkflowScoped
  public static class WorkflowScopedAgent {

    /**
     * The behavior of the next workflow. Static so a test can change it without having to reach
     * the agent instance the container manages.
     */
    public enum Ending {
      /**
       * Trigger, Decision, Action and Outcome all run, and nothing throws.
       */
      COMPLETES,
      /**
       * decide returns false, so the tests expect the workflow to stop before process.
       */
      DECISION_STOPS,
      /**
       * process throws an IllegalStateException, which handle does not accept, so the workflow
       * ends before finish.
       */
      FAILS,
      /**
       * process throws RecoverableFailure, which matches the parameter type of handle, so the
       * tests expect handle and then finish to run.
       */
      RECOVERS;
    }

    // The exception the @Action throws when the workflow is meant to recover.
    public static class RecoverableFailure extends RuntimeException {

      private static final long serialVersionUID = 1L;

      public RecoverableFailure(String message) {
        super(message);
      }
    }

    /**
     * The field is volatile because the test thread writes it and the agent callbacks read it,
     * possibly on other threads; every write from a test is paired with a reset to COMPLETES.
     */
    private static volatile Ending ending = Ending.COMPLETES;

    @Inject ExecutionTraceRecorder trace;
    @Inject LifecycleRecorder lifecycle;

    // The contextual instance this agent is serving, stable across callbacks, to be identified in a
    // trace
    private String instanceId;

    public static void setEnding(Ending value) {
      ending = value;
    }

    @PostConstruct
    void init() {
      // The id returned here is kept for this instance's lifetime and passed to every trace
      // record, which lets a test tell instances apart; the same id is later handed back in
      // destroy.
      instanceId = lifecycle.postConstruct(WorkflowScopedAgent.class);
    }

    @Trigger
    public void onEvent(@Observes WorkflowScopedEvent event) {
      // The recorded arguments are the event at index 0 and instanceId at index 1, which is the
      // index the tests read with argsAt(1).
      trace.record(ExecutionTraceRecorder.Phase.TRIGGER, "onEvent", event, instanceId);
    }

    @Decision(order = 1)
    public boolean decide(WorkflowScopedEvent event) {
      trace.record(ExecutionTraceRecorder.Phase.DECISION, "decide", event, instanceId);
      // Only DECISION_STOPS yields false; every other ending lets the workflow go on to process.
      return ending != Ending.DECISION_STOPS;
    }

    @Action(order = 2)
    public void process(WorkflowScopedEvent event) {
      trace.record(ExecutionTraceRecorder.Phase.ACTION, "process", event, instanceId);

      // Recording before the switch means the ACTION phase appears in the trace even when this
      // method throws.
      switch (ending) {
        case FAILS -> throw new IllegalStateException("Simulated unhandled @Action failure");
        case RECOVERS -> throw new RecoverableFailure("Simulated recoverable @Action failure");
        default -> {}
      }
    }

    @Outcome
    public void finish(WorkflowScopedEvent event) {
      trace.record(ExecutionTraceRecorder.Phase.OUTCOME, "finish", event, instanceId);
    }

    /**
     * Records the number of destroyed instances at the time the handler ran, rather than asserting
     * it here, so that the test method can assert it.
     */
    @OnException
    public void handle(RecoverableFailure ex) {
      // Arguments are the exception, the instance id and the count of destroyed instances, so
      // index 2 holds the count that the recovery test expects to be 0.
      trace.record(
          ExecutionTraceRecorder.Phase.ON_EXCEPTION,
          "handle",
          ex,
          instanceId,
          lifecycle.destroyed(WorkflowScopedAgent.class).size());
    }

    @PreDestroy
    void destroy() {
      // Passing instanceId lets the destroyed list be compared element by element with the
      // constructed list.
      lifecycle.preDestroy(WorkflowScopedAgent.class, instanceId);
    }
  }

  /**
   * A {@code @WorkflowScoped} agent is instantiated once per workflow, which is asserted by firing
   * two workflows and checking that {@code @Trigger}, {@code @Decision}, {@code @Action} and
   * {@code @Outcome} run for the same contextual instance, and that each workflow served a
   * different one.
   */
  @Test
  public void workflowScopedAgentHasOneInstancePerWorkflow() {
    // Resetting both recorders drops entries from earlier tests, so the counts and id lists below
    // cover only these two workflows.
    lifecycle.reset(WorkflowScopedAgent.class);
    trace.reset();

    // The assertions right after these calls rely on each workflow having finished by the time
    // fire returns.
    workflowScopedEvents.fire(new WorkflowScopedEvent("workflow-1"));
    workflowScopedEvents.fire(new WorkflowScopedEvent("workflow-2"));

    // Each workflow runs the full set of callbacks.
    Assertions.assertEquals(
        List.of(
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.DECISION,
            ExecutionTraceRecorder.Phase.ACTION,
            ExecutionTraceRecorder.Phase.OUTCOME,
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.DECISION,
            ExecutionTraceRecorder.Phase.ACTION,
            ExecutionTraceRecorder.Phase.OUTCOME),
        trace.phases());

    // A new contextual instance is created for each workflow.
    List<String> ids = lifecycle.constructed(WorkflowScopedAgent.class);
    // Exactly two constructions: one for each workflow, and none shared between them.
    Assertions.assertEquals(2, ids.size());
    // Two different ids show that the second workflow did not reuse the first workflow's instance.
    Assertions.assertNotEquals(ids.get(1), ids.get(0));

    // Every one of the workflow's callbacks ran for the same contextual instance.
    List<String> expected =
        List.of(
            ids.get(0),
            ids.get(0),
            ids.get(0),
            ids.get(0),
            ids.get(1),
            ids.get(1),
            ids.get(1),
            ids.get(1));
    // Four callbacks per workflow, so the expected id list is the first id four times and then the
    // second id four times, in the same order as the phases.
    Assertions.assertEquals(expected, trace.argsAt(1));
  }

  /**
   * A {@code @WorkflowScoped} agent is destroyed when the workflow completes, which is asserted by
   * firing a workflow and checking that the contextual instance created for the workflow is
   * destroyed.
   */
  @Test
  public void workflowScopedAgentIsDestroyedWhenWorkflowCompletes() {
    lifecycle.reset(WorkflowScopedAgent.class);
    trace.reset();

    workflowScopedEvents.fire(new WorkflowScopedEvent("workflow-1"));

    // The whole workflow runs, so the instance it was served by is destroyed.
    Assertions.assertEquals(
        List.of(
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.DECISION,
            ExecutionTraceRecorder.Phase.ACTION,
            ExecutionTraceRecorder.Phase.OUTCOME),
        trace.phases());

    // Exactly one instance was destroyed, and the next assertion checks that it is the one
    // constructed for this workflow.
    Assertions.assertEquals(1, lifecycle.destroyed(WorkflowScopedAgent.class).size());
    Assertions.assertEquals(
        lifecycle.constructed(WorkflowScopedAgent.class),
        lifecycle.destroyed(WorkflowScopedAgent.class));
  }

  /**
   * A {@code @WorkflowScoped} agent is destroyed when a false value returned by
   * {@code @Decision} stops the workflow, which ends the workflow without running {@code @Action}.
   * This is asserted by firing a workflow stopped by a {@code @Decision} and checking that the
   * contextual instance created for it was destroyed, even though it did not run {@code @Action}.
   */
  @Test
  public void workflowScopedAgentIsDestroyedWhenDecisionStopsWorkflow() {
    // The reset comes before setEnding, so any trace from an earlier test cannot leak into this
    // one.
    lifecycle.reset(WorkflowScopedAgent.class);
    trace.reset();

    // DECISION_STOPS makes decide return false for this single workflow.
    WorkflowScopedAgent.setEnding(WorkflowScopedAgent.Ending.DECISION_STOPS);

    try {
      workflowScopedEvents.fire(new WorkflowScopedEvent("workflow-1"));
    } finally {
      // Restoring in finally keeps COMPLETES for later tests even if fire throws.
      WorkflowScopedAgent.setEnding(WorkflowScopedAgent.Ending.COMPLETES);
    }

    // The decision stopped the workflow, so the action was never performed.
    Assertions.assertEquals(
        List.of(ExecutionTraceRecorder.Phase.TRIGGER, ExecutionTraceRecorder.Phase.DECISION),
        trace.phases());

    // The instance created for the stopped workflow is nevertheless destroyed.
    Assertions.assertEquals(1, lifecycle.destroyed(WorkflowScopedAgent.class).size());
    // Equal lists mean that the one instance built for the stopped workflow is the one destroyed.
    Assertions.assertEquals(
        lifecycle.constructed(WorkflowScopedAgent.class),
        lifecycle.destroyed(WorkflowScopedAgent.class));
  }

  /**
   * A {@code @WorkflowScoped} agent is destroyed when an unhandled exception ends the workflow
   * without reaching {@code @Outcome}. This is asserted by firing a workflow that throws in
   * {@code @Action} and checking that the contextual instance created for it was destroyed even
   * though {@code @Outcome} never ran.
   */
  @Test
  public void workflowScopedAgentIsDestroyedWhenWorkflowFails() {
    lifecycle.reset(WorkflowScopedAgent.class);
    trace.reset();

    // FAILS makes process throw an IllegalStateException that no handler accepts.
    WorkflowScopedAgent.setEnding(WorkflowScopedAgent.Ending.FAILS);

    try {
      workflowScopedEvents.fire(new WorkflowScopedEvent("workflow-1"));
    } catch (Exception ex) {
      // The @Action throws, so the workflow does not reach @Outcome. Whether the container
      // rethrows the failure is outside what is tested here.
    } finally {
      // Restored even though the catch above swallows the failure, so the next test sees
      // COMPLETES.
      WorkflowScopedAgent.setEnding(WorkflowScopedAgent.Ending.COMPLETES);
    }

    // The action's failure ended the workflow before @Outcome could run.
    Assertions.assertEquals(
        List.of(
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.DECISION,
            ExecutionTraceRecorder.Phase.ACTION),
        trace.phases());

    // The instance created for the failed workflow is nevertheless destroyed.
    Assertions.assertEquals(1, lifecycle.destroyed(WorkflowScopedAgent.class).size());
    // The destroyed list must match the constructed one, even though finish never ran.
    Assertions.assertEquals(
        lifecycle.constructed(WorkflowScopedAgent.class),
        lifecycle.destroyed(WorkflowScopedAgent.class));
  }

  /**
   * An {@code @OnException} handler and the {@code @Outcome} of the workflow it recovered are served
   * by the workflow's {@code @WorkflowScoped} agent instance. This is asserted by firing a workflow
   * whose {@code @Action} throws an exception that an {@code @OnException} handler recovers, and
   * checking that every callback - including the handler and {@code @Outcome} - ran for one
   * contextual instance, and that nothing was destroyed before the handler ran.
   */
  @Test
  public void workflowScopedAgentServesHandlerAndOutcomeAfterException() {
    lifecycle.reset(WorkflowScopedAgent.class);
    trace.reset();

    // RECOVERS makes process throw RecoverableFailure, which handle accepts.
    WorkflowScopedAgent.setEnding(WorkflowScopedAgent.Ending.RECOVERS);

    try {
      workflowScopedEvents.fire(new WorkflowScopedEvent("workflow-1"));
    } finally {
      WorkflowScopedAgent.setEnding(WorkflowScopedAgent.Ending.COMPLETES);
    }

    // The exception did not end the workflow: the handler ran and so did @Outcome.
    Assertions.assertEquals(
        List.of(
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.DECISION,
            ExecutionTraceRecorder.Phase.ACTION,
            ExecutionTraceRecorder.Phase.ON_EXCEPTION,
            ExecutionTraceRecorder.Phase.OUTCOME),
        trace.phases());

    // The instance created for this workflow served every one of its callbacks.
    List<String> ids = lifecycle.constructed(WorkflowScopedAgent.class);
    // A single construction shows that the handler and the outcome did not get a fresh instance.
    Assertions.assertEquals(1, ids.size());

    // Five recorded callbacks (trigger, decision, action, handler, outcome) must all carry this
    // one id.
    Assertions.assertEquals(Collections.nCopies(5, ids.get(0)), trace.argsAt(1));

    // The recovered workflow's instance is destroyed only once the workflow completes.
    Assertions.assertEquals(0, trace.entry(ExecutionTraceRecorder.Phase.ON_EXCEPTION).args()[2],
        "Instances destroyed before the handler ran");
    // After the workflow completes, the same single id appears in the destroyed list.
    Assertions.assertEquals(ids, lifecycle.destroyed(WorkflowScopedAgent.class));
  }

  public record ApplicationScopedEvent(String payload) {}

  /** An {@code @ApplicationScoped} agent. */
  @Agent
  @ApplicationScoped
  public static class ApplicationScopedAgent {

    @Inject ExecutionTraceRecorder trace;
    @Inject LifecycleRecorder lifecycle;

    private String instanceId;

    @PostConstruct
    void init() {
      // Unlike the workflow-scoped agent, this class has no @PreDestroy, so only its construction
      // is recorded.
      instanceId = lifecycle.postConstruct(ApplicationScopedAgent.class);
    }

    @Trigger
    public void onEvent(@Observes ApplicationScopedEvent event) {
      trace.record(ExecutionTraceRecorder.Phase.TRIGGER, "onEvent", event, instanceId);
    }

    @Action
    public void process(ApplicationScopedEvent event) {
      trace.record(ExecutionTraceRecorder.Phase.ACTION, "process", event, instanceId);
    }

    @Outcome
    public void finish(ApplicationScopedEvent event) {
      trace.record(ExecutionTraceRecorder.Phase.OUTCOME, "finish", event, instanceId);
    }
  }

  /**
   * An {@code @ApplicationScoped} agent is not limited to a workflow, which is asserted by firing
   * two workflows and checking that the same instance ran for the callbacks of both.
   */
  @Test
  public void applicationScopedAgentHasOneInstanceForAllWorkflows() {
    // Only the trace is reset here, so the constructed list below counts every
    // ApplicationScopedAgent instance recorded so far, and the size check expects exactly one.
    trace.reset();

    applicationScopedEvents.fire(new ApplicationScopedEvent("first"));
    applicationScopedEvents.fire(new ApplicationScopedEvent("second"));

    Assertions.assertEquals(
        List.of(
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.ACTION,
            ExecutionTraceRecorder.Phase.OUTCOME,
            ExecutionTraceRecorder.Phase.TRIGGER,
            ExecutionTraceRecorder.Phase.ACTION,
            ExecutionTraceRecorder.Phase.OUTCOME),
        trace.phases());

    // One instance, for all workflows.
    List<String> ids = lifecycle.constructed(ApplicationScopedAgent.class);
    Assertions.assertEquals(1, ids.size());

    // Three callbacks per workflow times two workflows gives six entries, all with the same
    // instance id.
    Assertions.assertEquals(Collections.nCopies(6, ids.get(0)), trace.argsAt(1));
  }
}
