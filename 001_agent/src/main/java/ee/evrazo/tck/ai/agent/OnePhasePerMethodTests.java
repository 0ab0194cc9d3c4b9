/*
 * Checks that deployment fails when one agent method carries two lifecycle annotations at once.
 * Arquillian deploys the archive, expects a DeploymentException, and treats that failure as the
 * test's success, so no test body runs against a live agent.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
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
 * Packages an Agent with a method carrying two phase annotations and expects the deployment
 * to fail with a {@link DeploymentException}.
 */
@ExtendWith(ArquillianExtension.class)
public class OnePhasePerMethodTests {

    /**
     * ShouldThrowException makes Arquillian count the expected DeploymentException as success. If
     * the deployment succeeds instead, the test fails.
     */
    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "onephasepermethod.war")
                .addClasses(
                        OnePhasePerMethodTests.class,
                        TwoPhaseMethodAgent.class,
                        TriggerEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /** Input event consumed by {@link TwoPhaseMethodAgent}. */
    public record TriggerEvent(String payload) {}

    /** Agent whose single method declares more than one lifecycle role (an illegal construct). */
    @Agent
    @ApplicationScoped
    public static class TwoPhaseMethodAgent {

        @Trigger
        public void onEvent(@Observes TriggerEvent event) {
        }

        /**
         * This method carries both Action and Decision, the construct the deployment must reject.
         */
        @Action
        @Decision
        public boolean doStuff() {
            return true;
        }
    }

    /**
     * The body is empty because the result is decided entirely by whether the deployment above
     * fails as expected.
     */
    @Test
    public void twoPhaseMethodIsRejected() {
    }
}
