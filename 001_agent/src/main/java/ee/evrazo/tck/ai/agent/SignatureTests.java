/*
 * Compares the deployed jakarta.ai.agent API with a recorded signature file by running the SigTest
 * engine inside the deployment. The archive ships the engine, repackaged from the jar it was
 * loaded from, plus the signature file as a class-path resource. At test time the resource is
 * copied to a temporary file, the class path is built from the code-source locations of the API
 * and CDI classes, and the engine's report is added to the failure message.
 */
package ee.evrazo.tck.ai.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tdk.signaturetest.SignatureTest;

import jakarta.ai.agent.Agent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.util.AnnotationLiteral;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.ByteArrayAsset;
import org.jboss.shrinkwrap.api.spec.JavaArchive;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Verifies that the deployed {@code jakarta.ai.agent} API classes have the
 * same API signatures as recorded in the signature file
 * {@code ee/evrazo/tck/ai/agent/jakarta.ai.agent.sig_1.0}.
 *
 * <p>To carry out the signature comparison, the SigTest engine is used (the
 * {@code com.sun.tdk.signaturetest} classes).</p>
 */
@ExtendWith(ArquillianExtension.class)
public class SignatureTests {

    static final String PACKAGE = "jakarta.ai.agent";

    /**
     * The same path adds the resource to the archive and looks it up through the class loader, so
     * the two uses stay in step.
     */
    static final String SIGNATURE_RESOURCE = "ee/evrazo/tck/ai/agent/jakarta.ai.agent.sig_1.0";

    /** Java SE release passed to the engine with {@code -BootCP}. */
    static final int JAVA_SE_RELEASE = 17;

    /** Classes and resources of the SignatureTest engine to include in the test archive. */
    private static final String[] ENGINE_ENTRIES = {
        "com/sun/tdk/",
        "META-INF/sigtest"
    };

    /**
     * Deploys the signature test engine as a library together with the
     * recorded signature file as a resource.
     */
    @Deployment
    public static Archive<?> createDeployment() {
        return ShrinkWrap
                .create(WebArchive.class, "signature.war")
                .addAsLibrary(signatureEngine())
                .addAsResource(SIGNATURE_RESOURCE);
    }

    /**
     * Compares the API classes with the recorded signature file by running the
     * SigTest engine. The recorded signature file is copied from the deployment
     * to a temporary file, the locations of the {@code jakarta.ai.agent} classes
     * and the CDI classes they reference are passed as class path, and Java SE
     * {@value #JAVA_SE_RELEASE} is passed with {@code -BootCP}. The engine's
     * report is included in the failure message.
     */
    @Test
    public void apiMatchesRecordedSignature() throws IOException, URISyntaxException {
        // The engine reads the signature by file name, so the resource is copied out to a real
        // file first.
        Path signatureFile = Files.createTempFile("jakarta.ai.agent", ".sig");
        try {
            try (InputStream in = SignatureTests.class.getClassLoader()
                    .getResourceAsStream(SIGNATURE_RESOURCE)) {
                // getResourceAsStream yields null when the resource is absent, and this turns that
                // into a clear failure before any copy.
                assertNotNull(in, "Signature file " + SIGNATURE_RESOURCE
                        + " is missing from the deployment");
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // target file; a plain copy would fail on it.
                Files.copy(in, signatureFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // Class path holding the jakarta.ai.agent classes under test and the
            // CDI classes they reference.
            Path apiLocation = locationOf(Agent.class);
            // distinct drops repeats when two of these classes come from the same location, for
            // example when both CDI classes sit in one jar.
            String classpath = Stream
                    .of(apiLocation, locationOf(NormalScope.class),
                            locationOf(AnnotationLiteral.class))
                    .distinct()
                    .map(Path::toString)
                    .collect(Collectors.joining(File.pathSeparator));

            String[] args = {
                    "-Static",
                    "-FileName", signatureFile.toString(),
                    "-Package", PACKAGE,
                    "-BootCP", Integer.toString(JAVA_SE_RELEASE),
                    "-Classpath", classpath
            };

            StringWriter report = new StringWriter();
            SignatureTest test = new SignatureTest();
            test.run(args, new PrintWriter(report, true), null);

            // The message supplier is evaluated only on failure, so the report text is built only
            // then.
            assertTrue(test.isPassed(), () -> PACKAGE + " at " + apiLocation
                    + " differs from the recorded signature file:" + System.lineSeparator() + report);
        } finally {
            // Deleting in finally removes the temporary file whether the comparison passes, fails
            // or throws.
            Files.deleteIfExists(signatureFile);
        }
    }

    /**
     * Builds a library archive containing only the SignatureTest engine by
     * repackaging the entries listed in {@code ENGINE_ENTRIES} from the jar the
     * engine was loaded from.
     */
    private static JavaArchive signatureEngine() {
        JavaArchive engine = ShrinkWrap.create(JavaArchive.class, "sigtest.jar");
        try {
            try (JarFile jar = new JarFile(locationOf(SignatureTest.class).toFile())) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Keeps a file entry only if its name starts with one of ENGINE_ENTRIES:
                    // "com/sun/tdk/signaturetest/SignatureTest.class" is copied, while
                    // "META-INF/MANIFEST.MF" and all directory entries are not.
                    if (!entry.isDirectory() && Stream.of(ENGINE_ENTRIES)
                            .anyMatch(entry.getName()::startsWith)) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            // Each entry is read fully into memory and added under its original
                            // name, so the package layout is kept.
                            engine.add(new ByteArrayAsset(in.readAllBytes()), entry.getName());
                        }
                    }
                }
            }
            return engine;
        } catch (IOException | URISyntaxException e) {
            // Both checked failures are wrapped so the deployment method needs no throws clause.
            throw new IllegalStateException("Cannot repackage the signature test engine for deployment", e);
        }
    }

    /**
     * Resolves the location of the code source of the given class on the local
     * file system (for nested-jar URLs points to the outer jar file).
     */
    private static Path locationOf(Class<?> type) throws URISyntaxException {
        URI location = type.getProtectionDomain().getCodeSource().getLocation().toURI();
        // A nested location such as "jar:file:/libs/app.war!/WEB-INF/lib/api.jar" has the
        // scheme-specific part "file:/libs/app.war!/WEB-INF/lib/api.jar", which is cut at the
        // first "!/" to "file:/libs/app.war".
        if ("jar".equals(location.getScheme())) {
            String inner = location.getSchemeSpecificPart();
            int separator = inner.indexOf("!/");
            location = URI.create(separator == -1 ? inner : inner.substring(0, separator));
        }
        try {
            // Path.of rejects a URI whose scheme has no installed file system provider; that
            // failure is rethrown with the class name and location.
            return Path.of(location);
        } catch (RuntimeException e) {
            throw new IllegalStateException(type.getName() + " was not loaded from a file system location: "
                    + location, e);
        }
    }
}
