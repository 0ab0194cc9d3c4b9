/*
 * Stand-in runtime for the jakarta.ai.agent API, which no registry serves: the workflow context.
 */
package stub.ai.agent;

import jakarta.ai.agent.WorkflowScoped;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;

import java.lang.annotation.Annotation;

/**
 * Backs {@link WorkflowScoped} with the current workflow of the calling thread.
 */
final class WorkflowContext implements Context {

    @Override
    public Class<? extends Annotation> getScope() {
        return WorkflowScoped.class;
    }

    @Override
    public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext) {
        return active().instance(contextual, creationalContext);
    }

    @Override
    public <T> T get(Contextual<T> contextual) {
        return active().instance(contextual, null);
    }

    @Override
    public boolean isActive() {
        return Workflow.current() != null;
    }

    private static Workflow active() {
        Workflow workflow = Workflow.current();
        if (workflow == null) {
            throw new ContextNotActiveException("No workflow is running on this thread");
        }
        return workflow;
    }
}
