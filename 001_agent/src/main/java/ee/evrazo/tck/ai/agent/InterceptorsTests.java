/*
 * Checks that a CDI interceptor bound to every annotated method of an agent runs around each
 * workflow phase, including the failing action and its exception handler. The deployment enables
 * the interceptor through a generated beans.xml. The test fires one event, and both the
 * interceptor and the agent methods append to the trace recorder. The assertion reads the recorded
 * method names as one flat sequence, so it checks the phase order and the before/after wrapping
 * together.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.Decision;
import jakarta.ai.agent.OnException;
import jakarta.ai.agent.Outcome;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InterceptorBinding;
import jakarta.interceptor.InvocationContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.StringAsset;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;

@ExtendWith(ArquillianExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class InterceptorsTests {

    /**
     * AgentInterceptorImpl carries no priority annotation, so this interceptors entry is what
     * enables it in the archive. Its name is taken from the class itself, so the entry follows the
     * class if it is moved or renamed.
     */
    private static final String BEANS_XML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <beans xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                   xsi:schemaLocation="https://jakarta.ee/xml/ns/jakartaee
                       https://jakarta.ee/xml/ns/jakartaee/beans_4_0.xsd"
                   version="4.0">
                <interceptors>
                    <class>%s</class>
                </interceptors>
            </beans>
            """.formatted(AgentInterceptorImpl.class.getName());

    /**
     * Reset before the event is fired, then read to get the sequence of recorded method names.
     */
    @Inject
    ExecutionTraceRecorder trace;

    /**
     * The test starts the agent workflow by firing an InterceptedEvent through this Event.
     */
    @Inject
    Event<InterceptedEvent> interceptedEvents;

    @Deployment
    public static Archive<?> createDeployment() {
        // The archive packages only the agent, its event type, the binding and the interceptor,
        // and the generated descriptor above goes in as WEB-INF/beans.xml.
        return ShrinkWrap.create(WebArchive.class, "interceptors.war")
                .addClasses(
                        InterceptedAgent.class,
                        InterceptedEvent.class,
                        AgentInterceptorBinding.class,
                        AgentInterceptorImpl.class)
                .addAsWebInfResource(new StringAsset(BEANS_XML), "beans.xml");
    }

    /**
     * Links AgentInterceptorImpl to every method or type that carries this annotation. Runtime
     * retention is needed for the container to see the binding.
     */
    @InterceptorBinding
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @Inherited
    public @interface AgentInterceptorBinding {
    }

    @AgentInterceptorBinding
    @Interceptor
    public static class AgentInterceptorImpl {

        @Inject
        ExecutionTraceRecorder trace;

        /**
         * Records a marker named after the intercepted method before and after proceeding, and
         * returns the target's result unchanged.
         */
        @AroundInvoke
        public Object intercept(InvocationContext ctx) throws Exception {
            trace.record("interceptorBefore", ctx.getMethod().getName());
            // The finally block records the after marker even when proceed throws. Without it, the
            // failing process action would leave no interceptorAfter and the expected sequence
            // would not match.
            try {
                return ctx.proceed();
            } finally {
                trace.record("interceptorAfter", ctx.getMethod().getName());
            }
        }
    }

    public record InterceptedEvent(String payload) {
    }

    // All five agent annotations carry the binding so the workflow is fully
    // intercepted end to end by the CDI interceptor.
    @Agent
    @ApplicationScoped
    public static class InterceptedAgent {

        @Inject
        ExecutionTraceRecorder trace;

        @Trigger
        @AgentInterceptorBinding
        public void onEvent(InterceptedEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
        }

        @Decision(order = 1)
        @AgentInterceptorBinding
        public boolean decide(InterceptedEvent event) {
            trace.record(Phase.DECISION, "decide", event);
            // Returning true lets the workflow continue to the action, and the expected trace
            // depends on process running.
            return true;
        }

        @Action(order = 2)
        @AgentInterceptorBinding
        public void process(InterceptedEvent event) {
            trace.record(Phase.ACTION, "process", event);
            // This exception sends the workflow to the OnException handler, which produces the
            // handle entry in the expected trace.
            throw new IllegalStateException("Simulated action failure");
        }

        @Outcome
        @AgentInterceptorBinding
        public void finish(InterceptedEvent event) {
            trace.record(Phase.OUTCOME, "finish", event);
        }

        /**
         * The parameter type matches the exception thrown by process.
         */
        @OnException
        @AgentInterceptorBinding
        public void handle(IllegalStateException ex) {
            trace.record(Phase.ON_EXCEPTION, "handle", ex);
        }
    }

    @Test
    public void cdiInterceptorExecutesAroundEveryPhase() {
        // The interceptor wraps the trigger, decision, action, on-exception, and
        // outcome bodies: each phase is recorded between its before and after markers.
        trace.reset();
        interceptedEvents.fire(new InterceptedEvent("test"));

        // The expected list puts handle before finish, so the outcome method still runs after the
        // exception was handled. Each of the five methods must appear exactly once, between its
        // own pair of markers.
        assertEquals(
                List.of("interceptorBefore", "onEvent", "interceptorAfter",
                        "interceptorBefore", "decide", "interceptorAfter",
                        "interceptorBefore", "process", "interceptorAfter",
                        "interceptorBefore", "handle", "interceptorAfter",
                        "interceptorBefore", "finish", "interceptorAfter"),
                trace.methodNames());
    }
}
