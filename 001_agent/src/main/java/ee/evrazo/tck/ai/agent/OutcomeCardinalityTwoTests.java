/*
 * Checks that deployment fails when one agent class declares two Outcome methods directly.
 * Arquillian deploys the archive, expects a DeploymentException, and treats that failure as the
 * test's success. Nothing is inherited here, so this is the direct counterpart of the
 * inherited-Outcome case.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.ApplicationScoped;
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
 * Packages an Agent with two Outcome methods and expects the deployment to fail with a
 * {@link DeploymentException}.
 */
@ExtendWith(ArquillianExtension.class)
public class OutcomeCardinalityTwoTests {

    /**
     * ShouldThrowException makes Arquillian treat the DeploymentException as the passing result.
     * If the archive deploys cleanly, the test fails.
     */
    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "outcomecardinality-two.war")
                .addClasses(
                        OutcomeCardinalityTwoTests.class,
                        TwoOutcomeAgent.class,
                        TriggerEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /** Input event consumed by {@link TwoOutcomeAgent}. */
    public record TriggerEvent(String payload) {}

    /** Agent declaring two {@code @Outcome} methods (an illegal cardinality). */
    @Agent
    @ApplicationScoped
    public static class TwoOutcomeAgent {

        @Trigger
        public void onEvent(@Observes TriggerEvent event) {
        }

        @Outcome
        public void firstOutcome() {
        }

        /**
         * A second Outcome on the same class is what must trigger the deployment failure.
         */
        @Outcome
        public void secondOutcome() {
        }
    }

    /**
     * The body is empty because the result comes entirely from the expected deployment failure.
     */
    @Test
    public void multipleOutcomesAreRejected() {
    }
}
