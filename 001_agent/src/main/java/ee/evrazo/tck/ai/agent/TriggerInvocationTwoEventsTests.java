/*
 * Checks that deploying an agent whose trigger method takes two event parameters fails. The
 * deployment method packages the test class, the agent and both event records into one web
 * archive, and the expected DeploymentException on that method is the result being checked, so the
 * test method has nothing left to run.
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
 * Verifies that a trigger method with two event parameters is rejected at deployment.
 */
@ExtendWith(ArquillianExtension.class)
public class TriggerInvocationTwoEventsTests {

    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        // The empty beans.xml under WEB-INF makes the archive a bean archive, so the agent is
        // processed and its trigger signature is checked while deploying.
        return ShrinkWrap.create(WebArchive.class, "triggerinvocation-twoevents.war")
                .addClasses(TriggerInvocationTwoEventsTests.class,
                        MultiEventTriggerAgent.class, FirstTriggerEvent.class, SecondTriggerEvent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record FirstTriggerEvent(String payload) {
    }

    public record SecondTriggerEvent(String payload) {
    }

    @Agent
    @ApplicationScoped
    public static class MultiEventTriggerAgent {

        /**
         * Two parameters of two different event types on one trigger is the signature that must
         * make deployment fail; the body stays empty because it is never reached.
         */
        @Trigger
        public void onEvent(FirstTriggerEvent first, SecondTriggerEvent second) {
        }
    }

    @Test
    public void multipleEventParametersAreRejected() {
        // The rejection is checked by the expected deployment failure
    }
}
