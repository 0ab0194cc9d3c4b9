/*
 * Stand-in: jakarta.ws.rs-api 4.0.0, the newest one served, has a Context annotation that is no
 * CDI qualifier and has no Literal. This one shadows it with both, so that the kit's
 * "@Inject @Context" injection points and Context.Literal.INSTANCE compile and resolve.
 */
package jakarta.ws.rs.core;

import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an injection point for a Jakarta REST context object; also a CDI qualifier. */
@Qualifier
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Context {

    /** An instance of the qualifier, for programmatic lookup. */
    final class Literal extends AnnotationLiteral<Context> implements Context {
        private static final long serialVersionUID = 1L;

        public static final Literal INSTANCE = new Literal();

        private Literal() {
        }
    }
}
