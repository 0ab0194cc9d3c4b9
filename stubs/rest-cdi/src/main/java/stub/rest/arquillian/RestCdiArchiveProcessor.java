/*
 * Stand-in: adds the stub.rest.cdi integration, with the list of the deployment's Jakarta REST
 * classes and Context.Literal, to every web archive that the kit deploys.
 */
package stub.rest.arquillian;

import jakarta.ws.rs.core.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.stream.Collectors;

import org.jboss.arquillian.container.spi.event.container.BeforeDeploy;
import org.jboss.arquillian.core.api.annotation.Observes;
import org.jboss.arquillian.core.spi.LoadableExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ArchivePath;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.ByteArrayAsset;
import org.jboss.shrinkwrap.api.asset.EmptyAsset;
import org.jboss.shrinkwrap.api.asset.StringAsset;
import org.jboss.shrinkwrap.api.spec.JavaArchive;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import stub.rest.cdi.RestCdiExtension;

/** Arquillian applies no archive processor to deployments that are not testable, so this observes BeforeDeploy. */
public class RestCdiArchiveProcessor implements LoadableExtension {

    private static final String CLASSES = "/WEB-INF/classes/";

    /** Context.Literal as a top-level class, rewritten once for all deployments. */
    private static final byte[] TOP_LEVEL_LITERAL = topLevelLiteral();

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
            // The server's jakarta.ws.rs-api has no Context.Literal.
            .add(new ByteArrayAsset(TOP_LEVEL_LITERAL), "jakarta/ws/rs/core/Context$Literal.class")
            .addAsResource(new StringAsset(types), RestCdiExtension.TYPES)
            // A bean archive, so that the deployment is one even where none of its classes is a bean.
            .addAsManifestResource(EmptyAsset.INSTANCE, "beans.xml")
            .addAsServiceProvider("jakarta.enterprise.inject.spi.Extension", RestCdiExtension.class.getName())
            .addAsServiceProvider("org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable",
                    "stub.rest.cdi.ContextBridge"));
    }

    /**
     * Context.Literal without the attributes that make it a member of Context: the server's Context
     * does not list it as one, and reflection on such a class, as Weld's Instance.select does, fails.
     */
    private static byte[] topLevelLiteral() {
        try (InputStream in = Context.Literal.class.getResourceAsStream("Context$Literal.class")) {
            final ClassWriter writer = new ClassWriter(0);
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visitNestHost(final String nestHost) {
                }

                @Override
                public void visitInnerClass(final String name, final String outerName, final String innerName,
                        final int access) {
                }
            }, 0);
            return writer.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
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
