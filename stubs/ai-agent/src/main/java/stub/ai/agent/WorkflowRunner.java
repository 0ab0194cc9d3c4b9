/*
 * Stand-in runtime for the jakarta.ai.agent API, which no registry serves: runs workflows.
 */
package stub.ai.agent;

import jakarta.ai.agent.Decision;
import jakarta.ai.agent.Result;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Valid;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Set;

/**
 * Runs one agent's workflow for one event, on the firing thread: the trigger, the decisions and
 * actions in their order until a decision stops the workflow, then the outcome. An exception goes
 * to the agent's most specific handler; without one, or when the handler throws, it ends the
 * workflow and reaches the code that fired the event.
 */
final class WorkflowRunner {

    private final BeanManager beanManager;
    private volatile Validator validator;

    WorkflowRunner(BeanManager beanManager) {
        this.beanManager = beanManager;
    }

    void run(AgentModel agent, Object event) throws Exception {
        Workflow workflow = Workflow.begin();
        try {
            workflow.keep(event);
            Object target = reference(agent.bean);
            if (!step(agent, target, workflow, agent.trigger())) {
                return;
            }
            for (Method method : agent.steps) {
                if (!step(agent, target, workflow, method)) {
                    return;
                }
            }
            if (agent.outcome() != null) {
                step(agent, target, workflow, agent.outcome());
            }
        } finally {
            workflow.end();
        }
    }

    /**
     * Runs one method and keeps what it returns; false when a decision stops the workflow.
     */
    private boolean step(AgentModel agent, Object target, Workflow workflow, Method method) throws Exception {
        Object result;
        try {
            result = invoke(target, method, arguments(workflow, method, null));
        } catch (Exception failure) {
            Method handler = agent.handlerFor(failure);
            if (handler == null) {
                throw failure;
            }
            invoke(target, handler, arguments(workflow, handler, failure));
            return true;
        }
        if (result instanceof Result details && details.details() != null) {
            workflow.keep(details.details());
        }
        if (result != null) {
            workflow.keep(result);
        }
        return !method.isAnnotationPresent(Decision.class) || goesOn(result);
    }

    private static boolean goesOn(Object decision) {
        if (decision instanceof Boolean proceed) {
            return proceed;
        }
        if (decision instanceof Result result) {
            return result.success();
        }
        return decision != null;
    }

    /**
     * Fills each parameter with the failure being handled, the latest workflow value of its type,
     * or a bean, and validates those marked Valid.
     */
    private Object[] arguments(Workflow workflow, Method method, Exception failure) {
        Parameter[] parameters = method.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            if (failure != null && type.isInstance(failure)) {
                arguments[i] = failure;
            } else {
                arguments[i] = workflow.value(type);
                if (arguments[i] == null && !beanManager.getBeans(parameters[i].getParameterizedType()).isEmpty()) {
                    arguments[i] = beanManager.getReference(
                            beanManager.resolve(beanManager.getBeans(parameters[i].getParameterizedType())),
                            parameters[i].getParameterizedType(), beanManager.createCreationalContext(null));
                }
            }
            if (arguments[i] != null && parameters[i].isAnnotationPresent(Valid.class)) {
                Set<ConstraintViolation<Object>> violations = validator().validate(arguments[i]);
                if (!violations.isEmpty()) {
                    throw new ConstraintViolationException(violations);
                }
            }
        }
        return arguments;
    }

    private Object reference(Bean<?> bean) {
        return beanManager.getReference(bean, bean.getBeanClass(), beanManager.createCreationalContext(bean));
    }

    private Validator validator() {
        if (validator == null) {
            validator = Validation.buildDefaultValidatorFactory().getValidator();
        }
        return validator;
    }

    /**
     * Calls the method through the bean's reference, so interceptors apply, and throws what the
     * method threw.
     */
    private static Object invoke(Object target, Method method, Object[] arguments) throws Exception {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) e.getCause();
        }
    }
}
