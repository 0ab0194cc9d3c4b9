/*
 * Stand-in: adds the stub.rest.cdi integration, with the list of the deployment's Jakarta REST
 * classes, to every web archive that the kit deploys.
 */
package stub.rest.arquillian;

import java.util.stream.Collectors;

import org.jboss.arquillian.container.spi.event.container.BeforeDeploy;
import org.jboss.arquillian.core.api.annotation.Observes;
import org.jboss.arquillian.core.spi.LoadableExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ArchivePath;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.EmptyAsset;
import org.jboss.shrinkwrap.api.asset.StringAsset;
import org.jboss.shrinkwrap.api.spec.JavaArchive;
import org.jboss.shrinkwrap.api.spec.WebArchive;

import stub.rest.cdi.RestCdiExtension;

/** Arquillian applies no archive processor to deployments that are not testable, so this observes BeforeDeploy. */
public class RestCdiArchiveProcessor implements LoadableExtension {

    private static final String CLASSES = "/WEB-INF/classes/";

    @Override
    public void register(final ExtensionBuilder builder) {
        builder.observer(RestCdiArchiveProcessor.class);
    }

    public void process(@Observes final BeforeDeploy event) {
        final Archive<?> archive = event.getDeployment().getArchive();
        if (!(archive instanceof WebArchive war)) {
            return;
        }
        final String types = war.getContent().keySet().stream()
            .map(ArchivePath::get)
            .filter(path -> path.startsWith(CLASSES) && path.endsWith(".class"))
            .map(path -> path.substring(CLASSES.length(), path.length() - ".class".length()).replace('/', '.'))
            .filter(RestCdiArchiveProcessor::isRestType)
            .collect(Collectors.joining("\n"));
        war.addAsLibrary(ShrinkWrap.create(JavaArchive.class, "rest-cdi-stub.jar")
            .addPackage(RestCdiExtension.class.getPackage())
            .addAsResource(new StringAsset(types), RestCdiExtension.TYPES)
            // A bean archive, so that the deployment is one even where none of its classes is a bean.
            .addAsManifestResource(EmptyAsset.INSTANCE, "beans.xml")
            .addAsServiceProvider("jakarta.enterprise.inject.spi.Extension", RestCdiExtension.class.getName())
            .addAsServiceProvider("org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable",
                    "stub.rest.cdi.ContextBridge"));
    }

    private static boolean isRestType(final String name) {
        try {
            return RestCdiExtension.isRestType(
                    Class.forName(name, false, Thread.currentThread().getContextClassLoader()));
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }
}
