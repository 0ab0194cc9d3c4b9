/*
 * Deploys an agent whose class declares one @Trigger method and inherits a second from its
 * superclass, and expects deployment itself to fail with a DeploymentException. The test method is
 * empty because Arquillian makes the check when it deploys the archive.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.ApplicationScoped;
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
 * Verifies that an agent inheriting one trigger while declaring another is
 * rejected.
 */
@ExtendWith(ArquillianExtension.class)
public class TriggerCardinalityInheritedTests {

    /**
     * With ShouldThrowException, Arquillian counts the run as passing only when deploying this
     * archive throws a DeploymentException.
     */
    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        // BaseTriggerAgent is added so the inherited @Trigger method is part of the deployed
        // agent.
        return ShrinkWrap
                .create(WebArchive.class, "triggercardinality-inherited.war")
                .addClasses(TriggerCardinalityInheritedTests.class, BaseTriggerAgent.class,
                        InheritedTriggerAgent.class, FirstTriggerEvent.class, SecondTriggerEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record FirstTriggerEvent(String payload) {
        // Trigger event type handled by the base class.
    }

    public record SecondTriggerEvent(String payload) {
        // Trigger event type handled by the derived class.
    }

    /** Base class declaring one {@code @Trigger} method. */
    public static class BaseTriggerAgent {

        @Trigger
        public void onFirst(@jakarta.enterprise.event.Observes FirstTriggerEvent event) {
            // Intentionally empty.
        }
    }

    /**
     * The derived class declares a second {@code @Trigger} method beside the one
     * it inherits, so the agent has cardinality two; the container must reject it.
     */
    @Agent
    @ApplicationScoped
    public static class InheritedTriggerAgent extends BaseTriggerAgent {

        @Trigger
        public void onSecond(@jakarta.enterprise.event.Observes SecondTriggerEvent event) {
            // Intentionally empty.
        }
    }

    /**
     * Passes only if the deployment above failed as expected; nothing in the body runs any agent
     * code.
     */
    @Test
    public void inheritedAndDeclaredTriggersAreRejected() {
        // Deployment exception expected.
    }
}
