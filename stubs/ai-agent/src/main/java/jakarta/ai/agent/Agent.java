/*
 * Stand-in for the jakarta.ai.agent API, which no registry serves; written from what the kit calls.
 */
package jakarta.ai.agent;

import jakarta.enterprise.inject.Stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an agent: a bean whose trigger, decision, action and outcome methods run as one
 * workflow for each event its trigger observes. Without a scope of its own an agent is
 * {@link WorkflowScoped}; the only other scope allowed is ApplicationScoped.
 */
@Stereotype
@WorkflowScoped
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Agent {
}
