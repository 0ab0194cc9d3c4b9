/*
 * Deploys an agent that has an @Action method but no @Trigger method and expects deployment to
 * fail with a DeploymentException. The test body stays empty because Arquillian makes the check
 * when it deploys the archive.
 */
package ee.evrazo.tck.ai.agent;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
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
 * Verifies that an agent without any {@code @Trigger} method is rejected.
 */
@ExtendWith(ArquillianExtension.class)
public class TriggerCardinalityZeroTests {

    @Deployment
    @ShouldThrowException(DeploymentException.class)
    public static Archive<?> createDeployment() {
        return ShrinkWrap
                .create(WebArchive.class, "triggercardinality-zero.war")
                .addClasses(TriggerCardinalityZeroTests.class, NoTriggerAgent.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /** Agent with an action method but no {@code @Trigger} method. */
    @Agent
    @ApplicationScoped
    public static class NoTriggerAgent {

        /**
         * Has no order attribute and is the only method the class declares.
         */
        @Action
        public void act() {
            // A minimal agent action.
        }
    }

    @Test
    public void missingTriggerIsRejected() {
        // Deployment exception expected.
    }
}
