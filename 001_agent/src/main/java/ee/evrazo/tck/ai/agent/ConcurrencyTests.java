/*
 * Runs several workflows at the same time and checks that each one sees only its own marker and
 * its own LLM conversation. This is done for a workflow-scoped agent that keeps state in fields
 * and for an application-scoped agent that passes state as return values. Each @Trigger waits on
 * the shared ConcurrencyCoordinator until all workflows are in flight, and each @Outcome records
 * an Observation under its event's marker. runConcurrently collects those observations after
 * checking for failures, and two helpers assert that the marker and the conversation match.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ConcurrencyCoordinator;
import ee.evrazo.tck.ai.agent.framework.TckPrompts;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.LargeLanguageModel;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.ai.agent.WorkflowScoped;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
 * Verifies that concurrently executing workflows do not see one another's state or LLM
 * conversations.
 */
@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class ConcurrencyTests {

  // Workflows in flight at once.
  private static final int WORKFLOWS = 8;

  @Deployment
  public static Archive<?> createDeployment() {
    return ShrinkWrap.create(WebArchive.class, "concurrency.war")
        .addClasses(
            Observation.class,
            ConcurrentIsolationAgent.class,
            ConcurrencyEvent.class,
            SharedIsolationAgent.class,
            SharedIsolationEvent.class,
            SharedMarker.class,
            SharedEcho.class)
        .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
  }

  @Inject ConcurrencyCoordinator coordinator;
  @Inject Event<ConcurrencyEvent> events;
  @Inject Event<SharedIsolationEvent> sharedEvents;

  /** What an agent observed during one workflow. */
  public record Observation(String marker, String echoed, String history) {}

  public record ConcurrencyEvent(String marker) {}

  /**
   * A {@code @WorkflowScoped} agent that keeps its workflow's marker in a field and echoes it
   * through its {@code LargeLanguageModel}, then records the marker, the echo and the conversation
   * history it sees.
   */
  @Agent
  @WorkflowScoped
  public static class ConcurrentIsolationAgent {

    @Inject LargeLanguageModel llm;

    @Inject ConcurrencyCoordinator coordinator;

    /**
     * These fields are safe from other workflows only if each workflow gets its own instance, and
     * that is exactly what the marker assertion checks.
     */
    private String marker;
    private String echoed;

    @Trigger
    public void onEvent(@Observes ConcurrencyEvent event) {
      // The marker is stored before awaitAll, so other workflows run while this one holds it in a
      // field.
      marker = event.marker();

      // Hold until the other workflows have reached this point, so that they run concurrently.
      coordinator.awaitAll();
    }

    @Action
    public void queryModel(ConcurrencyEvent event) {
      // The tests expect the reply to be the string "turn:" followed by this marker; a reply for
      // another workflow's marker fails assertConversationsAreIsolated.
      echoed = llm.query("turn:{}", marker);
    }

    @Outcome
    public void finish(ConcurrencyEvent event) {
      // The marker read from the field is recorded next to the event's own marker, so any mix-up
      // shows as a mismatch keyed by event.marker().
      coordinator.record(
          event.marker(), new Observation(marker, echoed, llm.query(TckPrompts.HISTORY)));
    }
  }

  @Test
  public void workflowStateIsIsolatedAcrossConcurrentWorkflows() throws Exception {
    assertMarkersAreIsolated(runConcurrently(marker -> events.fire(new ConcurrencyEvent(marker))));
  }

  @Test
  public void llmCallsAreNotCorruptedAcrossConcurrentWorkflows() throws Exception {
    assertConversationsAreIsolated(
        runConcurrently(marker -> events.fire(new ConcurrencyEvent(marker))));
  }

  public record SharedIsolationEvent(String marker) {}

  public record SharedMarker(String value) {}

  public record SharedEcho(String value) {}

  /**
   * An {@code @ApplicationScoped} agent that passes its workflow's marker and echo between
   * callbacks as return values rather than fields.
   */
  @Agent
  @ApplicationScoped
  public static class SharedIsolationAgent {

    @Inject LargeLanguageModel llm;
    @Inject ConcurrencyCoordinator coordinator;

    @Trigger
    public SharedMarker onEvent(@Observes SharedIsolationEvent event) {
      // Hold until the other workflows have reached this point, so that they run concurrently.
      coordinator.awaitAll();
      // The returned value is what queryModel receives as its parameter and what finish receives
      // later, so no field of the shared instance holds workflow state.
      return new SharedMarker(event.marker());
    }

    @Action
    public SharedEcho queryModel(SharedMarker marker) {
      return new SharedEcho(llm.query("turn:{}", marker.value()));
    }

    @Outcome
    public void finish(SharedIsolationEvent event, SharedMarker marker, SharedEcho echo) {
      coordinator.record(
          event.marker(), new Observation(marker.value(), echo.value(), llm.query(TckPrompts.HISTORY)));
    }
  }

  @Test
  public void applicationScopedWorkflowStateIsIsolatedAcrossConcurrentWorkflows() throws Exception {
    assertMarkersAreIsolated(
        runConcurrently(marker -> sharedEvents.fire(new SharedIsolationEvent(marker))));
  }

  @Test
  public void applicationScopedLlmCallsAreNotCorruptedAcrossConcurrentWorkflows() throws Exception {
    assertConversationsAreIsolated(
        runConcurrently(marker -> sharedEvents.fire(new SharedIsolationEvent(marker))));
  }

  /**
   * Starts the workflows concurrently and returns the observation each recorded, keyed by its
   * marker.
   */
  private Map<String, Observation> runConcurrently(Consumer<String> start) throws Exception {

    // Each of the WORKFLOWS starts goes through start with a marker, and awaitAll in the triggers
    // holds them until all have begun.
    coordinator.run(WORKFLOWS, start);

    // Failures are compared with an empty list, so any failures are listed in the assertion
    // message.
    Assertions.assertEquals(List.of(), coordinator.failures());

    Map<String, Observation> observed = coordinator.observations(Observation.class);

    // If fewer entries come back, the message lists the markers that did record, which shows which
    // workflows never reached @Outcome.
    Assertions.assertEquals(
        WORKFLOWS,
        observed.size(),
        "Workflows that recorded an observation " + observed.keySet());

    return observed;
  }

  private static void assertMarkersAreIsolated(Map<String, Observation> observed) {
    observed.forEach(
        (marker, observation) ->
            Assertions.assertEquals(marker, observation.marker(), "Marker read back by " + marker));
  }

  private static void assertConversationsAreIsolated(Map<String, Observation> observed) {
    observed.forEach(
        (marker, observation) -> {
          // For marker m1, both the echo and the whole history must equal "turn:m1": a history
          // holding another workflow's turn, or more than this one turn, fails.
          String turn = "turn:" + marker;
          Assertions.assertEquals(
              turn, observation.echoed(), "Echoed turn of " + marker);
          Assertions.assertEquals(
              turn,
              observation.history(),
              "Conversation of " + marker);
        });
  }
}
