/*
 * Exercises the LargeLanguageModel facade from inside agent workflows: placeholder substitution,
 * JSON-B parameter serialization, structured context, typed results, error and null handling,
 * unwrap, and conversation scoping. Most tests pass a lambda to callInsideAgent, which fires an
 * LlmCallEvent. The agent's trigger applies the lambda to its injected model and records either
 * the result or the RuntimeException it threw, and the helper reads that value back from the
 * trace. Expected string results equal the prompt after substitution, so these assertions rely on
 * the model answering with the prompt text it receives. A second agent checks that conversation
 * history spans only one workflow.
 */
package ee.evrazo.tck.ai.agent;

import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder;
import ee.evrazo.tck.ai.agent.framework.ExecutionTraceRecorder.Phase;
import ee.evrazo.tck.ai.agent.framework.TckPrompts;

import jakarta.ai.agent.Action;
import jakarta.ai.agent.Agent;
import jakarta.ai.agent.LLMException;
import jakarta.ai.agent.LargeLanguageModel;
import jakarta.ai.agent.Trigger;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbException;
import jakarta.json.bind.annotation.JsonbTypeSerializer;
import jakarta.json.bind.serializer.JsonbSerializer;
import jakarta.json.bind.serializer.SerializationContext;
import jakarta.json.stream.JsonGenerator;

import java.util.List;
import java.util.function.Function;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.shrinkwrap.api.Archive;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.asset.EmptyAsset;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(ArquillianExtension.class)
public class LargeLanguageModelTests {

    /**
     * Each helper call and the conversation test reset it before firing, then read the entries the
     * agents recorded.
     */
    @Inject
    ExecutionTraceRecorder trace;

    @Inject
    Event<LlmCallEvent> calls;

    @Inject
    Event<ConversationEvent> conversations;

    /**
     * Injected straight into the test, so calls through it run outside any agent workflow; only
     * the last test uses it.
     */
    @Inject
    LargeLanguageModel facade;

    @Deployment
    public static Archive<?> createDeployment() {
        // The nested Serializer is added explicitly because NonSerializableParam refers to it only
        // through its JSON-B annotation.
        return ShrinkWrap.create(WebArchive.class, "largelanguagemodel.war")
                .addClasses(
                        LlmCallAgent.class, LlmCallEvent.class,
                        ConversationAgent.class, ConversationEvent.class,
                        Person.class, Priority.class,
                        NonSerializableParam.class, NonSerializableParam.Serializer.class)
                .addAsWebInfResource(EmptyAsset.INSTANCE, "beans.xml");
    }

    /**
     * Target type for the JSON-B round trips below, whose JSON form has name and age properties.
     */
    public record Person(String name, int age) {
    }

    /**
     * Carries the operation as a function, so each test picks the query overload and arguments
     * that run inside the agent.
     */
    public record LlmCallEvent(Function<LargeLanguageModel, Object> call) {
    }

    @Agent
    @ApplicationScoped
    public static class LlmCallAgent {

        @Inject
        LargeLanguageModel llm;

        @Inject
        ExecutionTraceRecorder trace;

        /**
         * Any RuntimeException is caught and recorded as the result, so a failing call still
         * leaves a trigger entry and the test can assert on the exception type.
         */
        @Trigger
        public void onCall(@Observes LlmCallEvent event) {
            Object result;
            try {
                result = event.call().apply(llm);
            } catch (RuntimeException e) {
                result = e;
            }
            // The single value recorded here becomes args()[0], which callInsideAgent returns.
            trace.record(Phase.TRIGGER, "onCall", result);
        }
    }

    // Invokes a LargeLanguageModel operation from within annotated agent code
    // (the trigger) and returns what the operation produced: the query result,
    // or the thrown exception so failures can be asserted on as well.
    private Object callInsideAgent(Function<LargeLanguageModel, Object> call) {
        // Resetting first leaves the entry produced by this call as the only TRIGGER entry.
        trace.reset();
        calls.fire(new LlmCallEvent(call));
        // Event.fire notifies observers synchronously, so the trigger's entry is already recorded
        // when it is read here.
        return trace.entry(Phase.TRIGGER).args()[0];
    }

    private static <T> T fromJson(String json, Class<T> type) {
        // Builds a new Jsonb on each call and closes it after use. The tests use it to parse
        // rendered text back into a value for comparison.
        try (Jsonb jsonb = JsonbBuilder.create()) {
            return jsonb.fromJson(json, type);
        } catch (JsonbException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Closing the Jsonb failed", e);
        }
    }

    // --- positional placeholder substitution ---

    @Test
    public void positionalPlaceholdersSubstitutedInOrder() {
        // Each {} is replaced by the corresponding parameter in order, producing
        // a single substituted prompt string.
        assertEquals("Hello Alice and Bob",
                callInsideAgent(llm -> llm.query("Hello {} and {}", "Alice", "Bob")));
    }

    /**
     * The quote and newline appear unchanged in the expected text; JSON encoding would have turned
     * them into backslash escapes and added surrounding quotes.
     */
    @Test
    public void stringParameterIsNotEscaped() {
        // A String parameter is substituted into the prompt as plain text: quotes
        // and newlines are inserted verbatim, not JSON-escaped.
        assertEquals("Say: He said \"hi\"\nthen left",
                callInsideAgent(llm -> llm.query("Say: {}", new Object[]{"He said \"hi\"\nthen left"})));
    }

    /**
     * toString returns "High priority", so the test can tell substitution by toString apart from
     * substitution by the constant name HIGH.
     */
    public enum Priority {
        HIGH;

        @Override
        public String toString() {
            return "High priority";
        }
    }

    @Test
    public void jsonStringParameterSubstitutedAsPlainText() {
        // An enum is a JSON-String parameter: it is substituted by its JSON string
        // value (the constant name) as plain text, not by toString and not quoted.
        assertEquals("Priority: HIGH",
                callInsideAgent(llm -> llm.query("Priority: {}", new Object[]{Priority.HIGH})));
    }

    @Test
    public void complexObjectSerializedViaJsonBinding() {
        // A non-String parameter is serialized via Jakarta JSON Binding: the
        // substituted text parses back into an equal object.
        Person person = new Person("Alice", 30);
        // assertInstanceOf checks that the result is a String and returns it cast, so a recorded
        // exception fails here rather than inside parsing.
        String rendered = assertInstanceOf(String.class,
                callInsideAgent(llm -> llm.query("{}", new Object[]{person})));
        // Comparing parsed objects instead of text avoids depending on JSON-B field order or
        // spacing.
        assertEquals(person, fromJson(rendered, Person.class));
    }

    @Test
    public void collectionSerializedViaJsonBinding() {
        // A collection is likewise serialized with JSON-B and substituted as one
        // structured value.
        String rendered = assertInstanceOf(String.class,
                callInsideAgent(llm -> llm.query("{}", new Object[]{List.of("a", "b")})));
        // Parsing to a raw List yields a list of strings, and List equality compares elements, so
        // ["a","b"] matches List.of("a", "b").
        assertEquals(List.of("a", "b"), fromJson(rendered, List.class));
    }

    /**
     * "{name}" and "{ }" are not empty pairs and stay as written, while the single {} takes "x",
     * so one parameter exactly fills one placeholder.
     */
    @Test
    public void otherBracesAreLiteralPromptText() {
        // Braces other than {} are ignored entirely: only the empty {} is a
        // substitution placeholder and is filled in order.
        assertEquals("{name} and { } stay, x is substituted",
                callInsideAgent(llm -> llm.query("{name} and { } stay, {} is substituted", new Object[]{"x"})));
    }

    // --- placeholder arity exhaustion ---

    @Test
    public void arityMoreParamsThanPlaceholdersThrows() {
        // More parameters than {} placeholders is an arity mismatch:
        // IllegalArgumentException, on either the String or the typed overload.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("one {} here", "a", "b")));
    }

    /**
     * The prompt has two placeholders but the array supplies only one parameter.
     */
    @Test
    public void arityFewerParamsThanPlaceholdersThrows() {
        // Fewer parameters than {} placeholders is also an arity mismatch:
        // IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("two {} and {}", new Object[]{"only"})));
    }

    /**
     * Person.class selects the typed overload, and the array supplies two parameters for one
     * placeholder.
     */
    @Test
    public void arityMismatchOnTypedVarargsOverloadThrows() {
        // A placeholder/parameter mismatch is IllegalArgumentException also on the
        // typed varargs operation, not only the String one above.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("one {} here", Person.class, new Object[]{"a", "b"})));
    }

    // --- parameter serialization failure ---

    @JsonbTypeSerializer(NonSerializableParam.Serializer.class)
    public static class NonSerializableParam {

        /**
         * Always throws, so any JSON-B serialization of a NonSerializableParam fails; the failure
         * tests below use this to force an error.
         */
        public static class Serializer implements JsonbSerializer<NonSerializableParam> {
            @Override
            public void serialize(NonSerializableParam obj, JsonGenerator generator, SerializationContext ctx) {
                throw new JsonbException("intentional serialization failure");
            }
        }
    }

    @Test
    public void parameterSerializationFailureThrowsIllegalArgumentException() {
        // A failing JSON-B serialization of a {} parameter is IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("process {}", new Object[]{new NonSerializableParam()})));
    }

    @Test
    public void parameterSerializationFailureOnTypedOverloadThrowsIllegalArgumentException() {
        // A failing {} parameter is IllegalArgumentException on the typed query
        // operation too, not only on the String query above.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("process {}", Person.class,
                        new Object[]{new NonSerializableParam()})));
    }

    // --- structured context ---

    @Test
    public void noPlaceholderSendsSingleParamAsStructuredContext() {
        // A {}-free prompt with one Object parameter sends the prompt with the
        // serialized object as appended structured context; the structured form
        // is inferred from the parameter (here JSON-B object serialization).
        Person person = new Person("Alice", 30);
        // The expected text is the prompt, a newline, then the JSON for person. The prefix is
        // checked and stripped before the rest is parsed.
        String rendered = assertInstanceOf(String.class,
                callInsideAgent(llm -> llm.query("Analyze this", new Object[]{person})));
        assertTrue(rendered.startsWith("Analyze this\n"), rendered);
        assertEquals(person, fromJson(rendered.substring("Analyze this\n".length()), Person.class));
    }

    /**
     * "Summarize" plus "\n" plus "Some text" gives the expected value; JSON encoding would have
     * wrapped the context in quotes.
     */
    @Test
    public void stringStructuredContextIsPlainText() {
        // The structured form follows the parameter type: the String-parameter
        // rule applies here too, so a String context is appended as plain text,
        // not JSON-escaped.
        assertEquals("Summarize\nSome text",
                callInsideAgent(llm -> llm.query("Summarize", new Object[]{"Some text"})));
    }

    @Test
    public void noPlaceholderRejectsMultipleParams() {
        // A {}-free prompt with more than one parameter is rejected as an arity
        // mismatch: IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("Analyze this", "a", "b")));
    }

    /**
     * No {} is present, so the single parameter is taken as structured context, and its serializer
     * throws.
     */
    @Test
    public void structuredContextSerializationFailureThrowsIllegalArgumentException() {
        // An unserializable structured-context parameter is rejected with
        // IllegalArgumentException too.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("process", new Object[]{new NonSerializableParam()})));
    }

    @Test
    public void structuredContextSerializationFailureOnTypedOverloadThrowsIllegalArgumentException() {
        // On the typed query operation an unserializable structured-context
        // parameter is IllegalArgumentException as well, not only on the String
        // query above.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("process", Person.class,
                        new Object[]{new NonSerializableParam()})));
    }

    // --- typed result deserialization ---

    @Test
    public void typedResponseDeserializedViaJsonBinding() {
        // The query returns the response parsed into the requested type.
        assertEquals(new Person("Bob", 25),
                callInsideAgent(llm -> llm.query("{\"name\":\"Bob\",\"age\":25}", Person.class)));
    }

    /**
     * The first {} sits inside quotes and receives Bob as plain text, and the second receives 25
     * through JSON-B. The other braces are not empty pairs, so the prompt becomes
     * {"name":"Bob","age":25}, which parses into Person("Bob", 25).
     */
    @Test
    public void typedVarargsResponseDeserializedViaJsonBinding() {
        // On the typed varargs overload placeholders are replaced with the
        // parameters, and the service response is parsed into the requested type.
        assertEquals(new Person("Bob", 25),
                callInsideAgent(llm -> llm.query("{\"name\":\"{}\",\"age\":{}}", Person.class,
                        "Bob", 25)));
    }

    /**
     * "not json" comes back unchanged and cannot be parsed as a Person.
     */
    @Test
    public void typeConversionFailurePropagatesAsLlmException() {
        // A JSON-B failure converting a typed response to its type propagates as
        // LLMException.
        assertInstanceOf(LLMException.class,
                callInsideAgent(llm -> llm.query("not json", Person.class)));
    }

    /**
     * Substitution gives "not json x", which likewise cannot be parsed as a Person.
     */
    @Test
    public void typeConversionFailureOnTypedVarargsOverloadPropagatesAsLlmException() {
        // On the typed varargs overload a JSON-B conversion failure propagates as
        // LLMException as well.
        assertInstanceOf(LLMException.class,
                callInsideAgent(llm -> llm.query("not json {}", Person.class, new Object[]{"x"})));
    }

    // --- conversation management ---

    public record ConversationEvent(String payload) {
    }

    // Uses the turn-based conversation operation from two phases of the same
    // workflow: @Trigger issues one turn and @Action reads the history, so both
    // belong to the same conversation.
    @Agent
    @ApplicationScoped
    public static class ConversationAgent {

        /**
         * The same model is used from both phases, so the conversation must be shared between the
         * trigger and the action.
         */
        @Inject
        LargeLanguageModel llm;

        @Inject
        ExecutionTraceRecorder trace;

        /**
         * Only this method observes ConversationEvent; the test's phase list shows the action then
         * runs in the same workflow with the same event.
         */
        @Trigger
        public void onEvent(@Observes ConversationEvent event) {
            trace.record(Phase.TRIGGER, "onEvent", event);
            // The reply is discarded; what matters is the turn "turn for workflow-1" (or
            // workflow-2) left in the conversation.
            llm.query("turn for {}", new Object[]{event.payload()});
        }

        @Action
        public void execute(ConversationEvent event) {
            // The history reply is recorded after the event, so the test reads it back as
            // args()[1].
            trace.record(Phase.ACTION, "execute", event, llm.query(TckPrompts.HISTORY));
        }
    }

    @Test
    public void conversationEndsWithItsWorkflow() {
        // Within one execution the conversation spans the trigger and the action:
        // the action sees the trigger's turn. Across two executions (two separate
        // workflows) the conversation is fresh: no turns carry over from the
        // previous run.
        trace.reset();
        // The two fires are separate workflows, and synchronous delivery finishes the first before
        // the second starts.
        conversations.fire(new ConversationEvent("workflow-1"));
        conversations.fire(new ConversationEvent("workflow-2"));

        // Alternating TRIGGER and ACTION entries confirm that each fire ran its own trigger and
        // then its action, in sequence.
        assertEquals(List.of(
                        ExecutionTraceRecorder.Phase.TRIGGER, ExecutionTraceRecorder.Phase.ACTION,
                        ExecutionTraceRecorder.Phase.TRIGGER, ExecutionTraceRecorder.Phase.ACTION),
                trace.phases());
        // The history reported during each action holds only the turns of its
        // own run: per-workflow and per-execution isolation in one assertion.
        assertEquals(List.of("turn for workflow-1", "turn for workflow-2"),
                trace.entries(ExecutionTraceRecorder.Phase.ACTION).stream()
                        .map(e -> e.args()[1]).toList());
    }

    // --- null inputs ---

    @Test
    public void nullPromptThrowsIllegalArgumentException() {
        // A null prompt is rejected in every operation variant.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query(null)));
    }

    /**
     * The same null-prompt rule applies when a parameter array is also supplied.
     */
    @Test
    public void nullPromptWithParamsThrowsIllegalArgumentException() {
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query(null, new Object[]{"x"})));
    }

    @Test
    public void nullPromptOnTypedOverloadThrowsIllegalArgumentException() {
        // The null-prompt rule is the same on the typed operation: IAE even
        // though a result-type is also present.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query(null, Person.class)));
    }

    /**
     * The cast makes the call resolve to the overload that takes a result type.
     */
    @Test
    public void nullResultTypeThrowsIllegalArgumentException() {
        // A null result-type is rejected on the typed operation: no conversion
        // would be possible.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("p", (Class<?>) null)));
    }

    @Test
    public void nullPromptOnTypedVarargsOverloadThrowsIllegalArgumentException() {
        // The null-prompt rule is the same on the typed varargs operation.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query(null, Person.class, new Object[]{"x"})));
    }

    /**
     * Here null fills the result-type position of the typed varargs call.
     */
    @Test
    public void nullResultTypeOnTypedVarargsOverloadThrowsIllegalArgumentException() {
        // Rejected as well on the typed varargs operation.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.query("p", null, new Object[]{"x"})));
    }

    // --- error response ---

    @Test
    public void serviceErrorPropagatesAsLlmException() {
        // An error reported by the LLM endpoint propagates from the operation as
        // LLMException.
        assertInstanceOf(LLMException.class,
                callInsideAgent(llm -> llm.query(TckPrompts.FAIL)));
    }

    @Test
    public void serviceErrorOnTypedOverloadPropagatesAsLlmException() {
        // The error-response rule is the same on the typed operation: the
        // error response propagates as LLMException.
        assertInstanceOf(LLMException.class,
                callInsideAgent(llm -> llm.query(TckPrompts.FAIL, Person.class)));
    }

    /**
     * The prompt contains the marker only after substitution, as "[tck:fail] fails", so the error
     * must come from the substituted prompt.
     */
    @Test
    public void serviceErrorOnVarargsOverloadPropagatesAsLlmException() {
        // And on the String varargs operation (the {} triggers substitution).
        assertInstanceOf(LLMException.class,
                callInsideAgent(llm -> llm.query("{} fails", new Object[]{TckPrompts.FAIL})));
    }

    /**
     * The same substitution applies, with Person.class selecting the typed overload.
     */
    @Test
    public void serviceErrorOnTypedVarargsOverloadPropagatesAsLlmException() {
        // And on the typed varargs operation.
        assertInstanceOf(LLMException.class,
                callInsideAgent(llm -> llm.query("{} fails", Person.class, new Object[]{TckPrompts.FAIL})));
    }

    // --- unwrap ---

    @Test
    public void unwrapToCompatibleTypeReturnsImplementation() {
        // unwrap to a compatible type returns the underlying client implementation.
        assertNotNull(callInsideAgent(llm -> llm.unwrap(Object.class)));
    }

    /**
     * The assertion requires that the implementation cannot be unwrapped to String, while any
     * implementation is compatible with Object above.
     */
    @Test
    public void unwrapToIncompatibleTypeThrowsIllegalArgumentException() {
        // unwrap to an incompatible type throws IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class,
                callInsideAgent(llm -> llm.unwrap(String.class)));
    }

    // --- agent-only scope ---

    @Test
    public void facadeIsUsableOutsideAgent() {
        // Outside any agent the injected facade is usable.
        assertEquals("Hello Alice", facade.query("Hello {}", new Object[]{"Alice"}));
    }
}
