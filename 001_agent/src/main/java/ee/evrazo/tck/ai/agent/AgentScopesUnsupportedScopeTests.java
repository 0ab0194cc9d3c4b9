/*
 * Deploys an agent whose scope is @Dependent and expects that deployment to fail with a CDI
 * DeploymentException. The test method has an empty body, so the result depends only on the
 * deployment outcome declared on createDeployment.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.spi.DeploymentException;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.ShouldThrowException;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.EmptyAsset;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Requires a container to fail deployment of an agent class bound to a CDI scope other than
 * {@code @WorkflowScoped} or {@code @ApplicationScoped}, which is asserted by a deployment whose
 * failure the test itself expects.
 */
@ExtendWith(ArquillianExtension.class)
public class AgentScopesUnsupportedScopeTests {

  /**
   * Deploying the agent fails by design, so the {@code @ShouldThrowException} value is what makes
   * the test pass.
   */
  @Deployment
  @ShouldThrowException(DeploymentException.class)
  public static Archive<?> createDeployment() {
    // The test class itself is packaged alongside the agent and its event, with an empty beans.xml
    // so that CDI discovers the agent.
    return ShrinkWrap.create(WebArchive.class, "agentscopes-unsupportedscope.war")
        .addClasses(
            AgentScopesUnsupportedScopeTests.class, DependentScopedAgent.class, TriggerEvent.class)
        .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
  }

  public record TriggerEvent(String payload) {}

  /**
   * An {@code @Agent} class annotated with {@code @Dependent} rather than a scope the container
   * supports.
   */
  @Agent
  @Dependent
  public static class DependentScopedAgent {

    /**
     * The observer method gives the agent a trigger, so the rejection can only come from the
     * scope.
     */
    @Trigger
    public void onEvent(@Observes TriggerEvent event) {}
  }

  /** Passes once the expected deployment failure has occurred. */
  @Test
  public void dependentAgentIsRejected() {}
}
