/*
 * Deploys one application-scoped agent in which one action sets order = 1 and another sets no
 * order, and expects deployment to fail with a DeploymentException. The expected exception is
 * declared on the deployment method, so the empty test method passes once Arquillian sees that
 * failure. No event is ever fired.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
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
 * Execution ordering. An agent that gives an order to only some of its
 * non-trigger methods fails deployment.
 */
@ExtendWith(ArquillianExtension.class)
public class ExecutionOrderMixedOrderingTests {

    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "executionorder-mixedordering.war")
                .addClasses(
                        ExecutionOrderMixedOrderingTests.class,
                        MixedOrderingAgent.class, TriggerEvent.class
                )
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /**
     * Used only as the trigger's parameter type so the agent has a trigger. It is never fired.
     */
    public record TriggerEvent(String payload) {}

    @Agent
    @ApplicationScoped
    public static class MixedOrderingAgent {
        @Trigger
        public void onEvent(@Observes TriggerEvent event) {}

        /**
         * Removing this order, or giving the other action one too, would make the agent
         * consistently ordered, and the deployment would no longer test the mixed case.
         */
        @Action(order = 1)
        public void ordered() {}

        // Unordered; mixing it with an ordered action
        // must cause a DeploymentException:
        @Action
        public void unordered() {}
    }

    @Test
    public void mixedOrderingIsRejected() {}
}
