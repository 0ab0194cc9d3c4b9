/*
 * Stand-in for the jakarta.ai.agent API, which no registry serves; written from what the kit calls.
 */
package jakarta.ai.agent;

import jakarta.enterprise.context.NormalScope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A contextual instance lives for one workflow: it is created on first use inside the workflow
 * and destroyed when the workflow ends, however it ends.
 */
@NormalScope
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface WorkflowScoped {
}
