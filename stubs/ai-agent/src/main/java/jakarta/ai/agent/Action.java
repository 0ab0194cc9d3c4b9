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
 * Does a step of the workflow. Decisions and actions run after the trigger, ranked together by Priority where it
 * is present and by {@link #order()} otherwise, lower first; either every one of an agent's
 * decisions and actions has a rank or none has.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {

    /**
     * The rank among the agent's decisions and actions; 0, the default, gives none.
     */
    int order() default 0;
}
