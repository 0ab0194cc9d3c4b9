/*
 * Same failing-deployment pattern as the mixed order case, but here the two actions differ in
 * @Priority: one has @Priority(1) and the other has none. Arquillian treats the expected
 * DeploymentException as the pass condition, so the test body stays empty and no event is fired.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Trigger;
import jakarta.annotation.Priority;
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

@ExtendWith(ArquillianExtension.class)
public class ExecutionOrderMixedPriorityTests {

    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "executionorder-mixedpriority.war")
                .addClasses(
                        ExecutionOrderMixedPriorityTests.class,
                        MixedPriorityAgent.class, TriggerEvent.class
                )
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    public record TriggerEvent(String payload) {}

    // Only one of the actions has a priority, which must cause a DeploymentException.
    @Agent
    @ApplicationScoped
    public static class MixedPriorityAgent {
        @Trigger
        public void onEvent(@Observes TriggerEvent event) {}

        /**
         * This is jakarta.annotation.Priority, the same annotation the ordering tests use to rank
         * actions.
         */
        @Action
        @Priority(1)
        public void prioritized() {}

        @Action
        public void unordered() {}
    }

    /**
     * Empty body, because the only thing checked is that the deployment fails.
     */
    @Test
    public void mixedPriorityIsRejected() {}
}
