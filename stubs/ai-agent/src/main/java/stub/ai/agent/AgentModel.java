/*
 * Stand-in runtime for the jakarta.ai.agent API, which no registry serves: what an agent declares.
 */
package stub.ai.agent;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.OnException;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.ai.agent.WorkflowScoped;
import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An agent bean and its methods by phase, read from its class and its superclasses; a method
 * overridden in a subclass counts only as the override declares it.
 */
final class AgentModel {

    private static final List<Class<? extends Annotation>> PHASES =
            List.of(Trigger.class, Decision.class, Action.class, Outcome.class, OnException.class);

    final Bean<?> bean;
    final List<Method> triggers = new ArrayList<>();
    /** Decisions and actions, in the order they run. */
    final List<Method> steps = new ArrayList<>();
    final List<Method> outcomes = new ArrayList<>();
    final List<Method> handlers = new ArrayList<>();
    /** The event type the trigger starts a workflow for, or null when the trigger has none. */
    Class<?> eventType;

    AgentModel(Bean<?> bean) {
        this.bean = bean;
        for (Method method : methods(bean.getBeanClass())) {
            if (method.isAnnotationPresent(Trigger.class)) {
                triggers.add(method);
            } else if (method.isAnnotationPresent(Decision.class) || method.isAnnotationPresent(Action.class)) {
                steps.add(method);
            } else if (method.isAnnotationPresent(Outcome.class)) {
                outcomes.add(method);
            } else if (method.isAnnotationPresent(OnException.class)) {
                handlers.add(method);
            }
        }
        // A stable sort: unranked steps keep their declaration order.
        steps.sort(Comparator.comparingInt(method -> rank(method) == null ? 0 : rank(method)));
    }

    Method trigger() {
        return triggers.get(0);
    }

    Method outcome() {
        return outcomes.isEmpty() ? null : outcomes.get(0);
    }

    /**
     * Lists what makes this agent invalid, and finds the trigger's event type when it can.
     */
    List<String> problems(BeanManager beanManager, boolean hasPlainObserver) {
        String name = bean.getBeanClass().getName();
        List<String> problems = new ArrayList<>();
        Class<? extends Annotation> scope = bean.getScope();
        if (scope != WorkflowScoped.class && scope != ApplicationScoped.class) {
            problems.add("Agent " + name + " has the scope " + scope.getName()
                    + "; only WorkflowScoped and ApplicationScoped are allowed");
        }
        if (hasPlainObserver && scope == WorkflowScoped.class) {
            problems.add("Workflow-scoped agent " + name + " declares an observer method that is not its trigger");
        }
        for (Method method : methods(bean.getBeanClass())) {
            if (PHASES.stream().filter(method::isAnnotationPresent).count() > 1) {
                problems.add("Method " + method + " declares more than one phase");
            }
        }
        if (triggers.size() != 1) {
            problems.add("Agent " + name + " declares " + triggers.size() + " trigger methods; it needs exactly one");
        } else {
            eventType = eventType(trigger(), beanManager);
            if (eventType == null) {
                problems.add("Trigger " + trigger() + " needs exactly one event parameter");
            }
        }
        if (outcomes.size() > 1) {
            problems.add("Agent " + name + " declares " + outcomes.size() + " outcome methods; at most one is allowed");
        }
        long ranked = steps.stream().filter(method -> rank(method) != null).count();
        if (ranked != 0 && ranked != steps.size()) {
            problems.add("Agent " + name + " gives an order or a priority to only some of its decisions and actions");
        }
        for (Method handler : handlers) {
            if (Arrays.stream(handler.getParameterTypes()).noneMatch(Throwable.class::isAssignableFrom)) {
                problems.add("Exception handler " + handler + " has no exception parameter");
            }
        }
        return problems;
    }

    /**
     * The handler whose exception parameter is the most specific type that takes the failure.
     */
    Method handlerFor(Throwable failure) {
        Method chosen = null;
        for (Method handler : handlers) {
            Class<?> type = exceptionType(handler);
            if (type.isInstance(failure) && (chosen == null || exceptionType(chosen).isAssignableFrom(type))) {
                chosen = handler;
            }
        }
        return chosen;
    }

    static Class<?> exceptionType(Method handler) {
        return Arrays.stream(handler.getParameterTypes())
                .filter(Throwable.class::isAssignableFrom)
                .findFirst()
                .orElse(Void.class);
    }

    /**
     * The rank of a decision or action: its priority where it has one, else its order, else null.
     */
    private static Integer rank(Method method) {
        Priority priority = method.getAnnotation(Priority.class);
        if (priority != null) {
            return priority.value();
        }
        int order = method.isAnnotationPresent(Decision.class)
                ? method.getAnnotation(Decision.class).order()
                : method.getAnnotation(Action.class).order();
        return order == 0 ? null : order;
    }

    /**
     * The type of the parameter annotated with Observes, or else of the only parameter that no bean
     * can fill; null when there is no such single parameter.
     */
    private static Class<?> eventType(Method trigger, BeanManager beanManager) {
        List<Parameter> observed = Arrays.stream(trigger.getParameters())
                .filter(parameter -> parameter.isAnnotationPresent(Observes.class))
                .toList();
        if (observed.isEmpty()) {
            observed = Arrays.stream(trigger.getParameters())
                    .filter(parameter -> beanManager.getBeans(parameter.getParameterizedType()).isEmpty())
                    .toList();
        }
        return observed.size() == 1 ? observed.get(0).getType() : null;
    }

    /**
     * The instance methods of a class and its superclasses, leaving out those that a subclass
     * overrides.
     */
    private static List<Method> methods(Class<?> type) {
        List<Method> found = new ArrayList<>();
        for (Class<?> declaring = type; declaring != null && declaring != Object.class;
                declaring = declaring.getSuperclass()) {
            for (Method method : declaring.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())
                        || found.stream().anyMatch(seen -> overrides(seen, method))) {
                    continue;
                }
                method.setAccessible(true);
                found.add(method);
            }
        }
        return found;
    }

    private static boolean overrides(Method subclassMethod, Method method) {
        return !Modifier.isPrivate(method.getModifiers())
                && subclassMethod.getName().equals(method.getName())
                && Arrays.equals(subclassMethod.getParameterTypes(), method.getParameterTypes());
    }
}
