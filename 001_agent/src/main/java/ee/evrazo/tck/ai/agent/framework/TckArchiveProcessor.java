/*
 * Adds the shared framework helper classes to each web archive a test deploys, so test deployments
 * list only their own classes; archives of other kinds are left unchanged.
 */
package ee.evrazo.tck.ai.agent.framework;

import org.jboss.arquillian.container.test.spi.client.deployment.ApplicationArchiveProcessor;
import org.jboss.arquillian.test.spi.TestClass;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.spec.WebArchive;

public class TckArchiveProcessor implements ApplicationArchiveProcessor {
    @Override
    public void process(Archive<?> applicationArchive, TestClass testClass) {
        if (applicationArchive instanceof WebArchive webArchive) {
            webArchive.addClasses(
                    ExecutionTraceRecorder.class,
                    LifecycleRecorder.class,
                    ConcurrencyCoordinator.class,
                    Causes.class);
        }
    }
}
