/*
 * Checks that deployment fails when an agent has two Outcome methods, with one of them inherited.
 * Only the concrete subclass is an agent bean, yet its superclass's Outcome still counts toward
 * the limit, so the runtime must scan inherited methods as well as declared ones. Arquillian
 * expects the deployment to throw a DeploymentException, and that failure is the test's success.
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
 * Packages a single concrete Agent class whose superclass defines one Outcome method and which
 * defines a second one itself, and expects the deployment to fail with a {@link DeploymentException}.
 */
@ExtendWith(ArquillianExtension.class)
public class OutcomeCardinalityInheritedTests {

    /**
     * The base class is added to the archive as well, since the concrete agent cannot load without
     * its superclass.
     */
    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "outcomecardinality-inherited.war")
                .addClasses(
                        OutcomeCardinalityInheritedTests.class,
                        BaseOutcomeAgent.class,
                        InheritedOutcomeAgent.class,
                        TriggerEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /** Input event consumed by {@link InheritedOutcomeAgent}. */
    public record TriggerEvent(String payload) {}

    /** Superclass contributing one {@code @Outcome} method. */
    public static class BaseOutcomeAgent {
        /**
         * This class has no Agent or scope annotation of its own, so this Outcome reaches an agent
         * only through inheritance.
         */
        @Outcome
        public void firstOutcome() {
        }
    }

    /** Concrete agent adding a second {@code @Outcome} method, giving two in total. */
    @Agent
    @ApplicationScoped
    public static class InheritedOutcomeAgent extends BaseOutcomeAgent {

        @Trigger
        public void onEvent(@Observes TriggerEvent event) {
        }

        /**
         * This second Outcome, added to the inherited one, gives the agent two in total.
         */
        @Outcome
        public void secondOutcome() {
        }
    }

    /**
     * The body is empty because the result rests on the deployment failing with the expected
     * exception.
     */
    @Test
    public void inheritedAndDeclaredOutcomesAreRejected() {
    }
}
