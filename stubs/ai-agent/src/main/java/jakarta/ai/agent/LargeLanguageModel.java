/*
 * Stand-in for the jakarta.ai.agent API, which no registry serves; written from what the kit calls.
 */
package jakarta.ai.agent;

/**
 * A large language model. Each empty pair of braces in a prompt is replaced, in order, by one
 * parameter: a String as it is, anything else in its JSON-B form, a JSON string without its quotes.
 * A prompt without placeholders takes at most one parameter, sent after it on a line of its own.
 * Inside a workflow the calls form one conversation, which ends with the workflow.
 */
public interface LargeLanguageModel {

    /**
     * Sends the prompt with its parameters and returns the reply.
     *
     * @throws IllegalArgumentException for a null prompt, a parameter count that does not match
     *         the placeholders, or a parameter that cannot be serialized
     * @throws LLMException when the service reports an error
     */
    String query(String prompt, Object... params);

    /**
     * Sends the prompt and returns the reply converted by JSON-B to {@code resultType}.
     *
     * @throws IllegalArgumentException for a null prompt or result type
     * @throws LLMException when the service reports an error or the reply cannot be converted
     */
    <T> T query(String prompt, Class<T> resultType);

    /**
     * Sends the prompt with its parameters and returns the reply converted by JSON-B to
     * {@code resultType}.
     *
     * @throws IllegalArgumentException as {@link #query(String, Object...)} does, or for a null
     *         result type
     * @throws LLMException when the service reports an error or the reply cannot be converted
     */
    <T> T query(String prompt, Class<T> resultType, Object... params);

    /**
     * Returns the underlying client as {@code type}.
     *
     * @throws IllegalArgumentException when the client is not a {@code type}
     */
    <T> T unwrap(Class<T> type);
}
