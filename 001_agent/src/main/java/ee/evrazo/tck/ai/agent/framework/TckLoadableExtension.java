/*
 * Registers the archive processor with Arquillian so it runs on each test deployment.
 */
package ee.evrazo.tck.ai.agent.framework;

import org.jboss.arquillian.container.test.spi.client.deployment.ApplicationArchiveProcessor;
import org.jboss.arquillian.core.spi.LoadableExtension;

public class TckLoadableExtension implements LoadableExtension {
    @Override
    public void register(ExtensionBuilder builder) {
        builder.service(ApplicationArchiveProcessor.class, TckArchiveProcessor.class);
    }
}
