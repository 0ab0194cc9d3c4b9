/*
 * Deploys an archive whose only agent is workflow-scoped and has a plain @Observes method besides
 * its trigger, and expects deployment to fail with a DeploymentException. Arquillian's
 * @ShouldThrowException makes that failed deployment the passing result, so the test method has an
 * empty body.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Trigger;
import jakarta.ai.agent.WorkflowScoped;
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
public class EventObservationWorkflowScopedObserverTests {

    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap.create(WebArchive.class, "eventobservation-workflowscopedobserver.war")
                .addClasses(
                        EventObservationWorkflowScopedObserverTests.class,
                        WorkflowScopedGeneralObserverAgent.class,
                        TriggerEvent.class, GeneralObserverEvent.class
                )
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /**
     * Neither event is ever fired, so the failure has to come from deployment validation alone.
     */
    public record TriggerEvent(String payload) {}
    public record GeneralObserverEvent(String payload) {}

    @Agent @WorkflowScoped
    public static class WorkflowScopedGeneralObserverAgent {
        @Trigger
        public void onEvent(@Observes TriggerEvent event) {}

        // A general observer on a workflow-scoped agent must cause a DeploymentException.
        public void onGeneralEvent(@Observes GeneralObserverEvent event) {}
    }

    // The deployment itself is expected to fail; there is nothing else to check.
    @Test
    public void generalObserverOnWorkflowScopedAgentIsRejected() {}
}
