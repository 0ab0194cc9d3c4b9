/*
 * Stand-in runtime for the jakarta.ai.agent API, which no registry serves: the CDI portable
 * extension that finds, checks and runs agents.
 */
package stub.ai.agent;

import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.spi.AfterBeanDiscovery;
import jakarta.enterprise.inject.spi.AfterDeploymentValidation;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.BeforeBeanDiscovery;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.enterprise.inject.spi.ProcessManagedBean;
import jakarta.enterprise.inject.spi.ProcessObserverMethod;
import jakarta.enterprise.inject.spi.ProcessSyntheticObserverMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers the workflow context and the model bean, collects the agent beans, takes their
 * triggers out of plain event delivery and observes each trigger's event type with a workflow.
 * An invalid agent fails the deployment.
 */
public class AgentExtension implements Extension {

    private final List<AgentModel> agents = new ArrayList<>();
    private final Set<Class<?>> withPlainObservers = new HashSet<>();
    private final List<String> problems = new ArrayList<>();

    void addModel(@Observes BeforeBeanDiscovery event) {
        event.addAnnotatedType(LocalLanguageModel.class, LocalLanguageModel.class.getName());
    }

    <T> void findAgent(@Observes ProcessManagedBean<T> event) {
        if (event.getAnnotatedBeanClass().isAnnotationPresent(Agent.class)) {
            agents.add(new AgentModel(event.getBean()));
        }
    }

    <T, X> void takeTrigger(@Observes ProcessObserverMethod<T, X> event) {
        if (event instanceof ProcessSyntheticObserverMethod
                || !event.getObserverMethod().getBeanClass().isAnnotationPresent(Agent.class)) {
            return;
        }
        if (event.getAnnotatedMethod().isAnnotationPresent(Trigger.class)) {
            // The workflow calls the trigger itself.
            event.veto();
        } else {
            withPlainObservers.add(event.getObserverMethod().getBeanClass());
        }
    }

    void startWorkflows(@Observes AfterBeanDiscovery event, BeanManager beanManager) {
        event.addContext(new WorkflowContext());
        WorkflowRunner runner = new WorkflowRunner(beanManager);
        for (AgentModel agent : agents) {
            List<String> found = agent.problems(beanManager, withPlainObservers.contains(agent.bean.getBeanClass()));
            problems.addAll(found);
            if (found.isEmpty()) {
                event.addObserverMethod()
                        .beanClass(agent.bean.getBeanClass())
                        .observedType(agent.eventType)
                        .notifyWith(context -> runner.run(agent, context.getEvent()));
            }
        }
    }

    void reportProblems(@Observes AfterDeploymentValidation event) {
        problems.forEach(problem -> event.addDeploymentProblem(new DeploymentException(problem)));
    }
}
