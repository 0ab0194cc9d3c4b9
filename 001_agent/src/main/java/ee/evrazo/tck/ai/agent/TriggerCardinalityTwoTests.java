/*
 * Deploys one agent with two @Trigger methods, each observing its own event type, and expects
 * deployment to fail with a DeploymentException. The empty test passes only if that failure
 * happens when Arquillian deploys the archive.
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
 * Verifies that an agent declaring two {@code @Trigger} methods is rejected.
 */
@ExtendWith(ArquillianExtension.class)
public class TriggerCardinalityTwoTests {

    /**
     * The exception is expected while deploying, so the check is complete before any test method
     * could run.
     */
    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap
                .create(WebArchive.class, "triggercardinality-two.war")
                .addClasses(TriggerCardinalityTwoTests.class, TwoTriggerAgent.class,
                        FirstTriggerEvent.class, SecondTriggerEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record FirstTriggerEvent(String payload) {
        // First trigger event type.
    }

    public record SecondTriggerEvent(String payload) {
        // Second trigger event type.
    }

    /** Declares two {@code @Trigger} methods, each handling a different event type. */
    @Agent
    @ApplicationScoped
    public static class TwoTriggerAgent {

        @Trigger
        public void onFirst(@jakarta.enterprise.event.Observes FirstTriggerEvent event) {
            // Intentionally empty.
        }

        /**
         * Observes SecondTriggerEvent while onFirst observes FirstTriggerEvent, so the two
         * triggers never receive the same event.
         */
        @Trigger
        public void onSecond(@jakarta.enterprise.event.Observes SecondTriggerEvent event) {
            // Intentionally empty.
        }
    }

    @Test
    public void multipleTriggersAreRejected() {
        // Deployment exception expected.
    }
}
