/*
 * Stand-in for the jakarta.ai.agent API, which no registry serves; written from what the kit calls.
 */
package jakarta.ai.agent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Starts a workflow of its agent for each event of the type of its event parameter: the one
 * annotated with Observes, or else its only parameter that is not a bean. An agent has exactly one.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Trigger {
}
