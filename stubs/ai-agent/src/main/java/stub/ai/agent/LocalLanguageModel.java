/*
 * Stand-in for a large language model server, which cannot be had here: a plain local model that
 * answers each prompt with the prompt itself. It is not a model and holds no canned answers; it
 * honours two markers the kit puts in prompts: [tck:fail] makes the service report an error, and
 * [tck:history] asks for the turns of the current conversation.
 */
package stub.ai.agent;

import jakarta.ai.agent.LLMException;
import jakarta.ai.agent.LargeLanguageModel;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbException;

import java.util.List;

/**
 * The model bean: renders prompts as the API describes, keeps each workflow's turns and echoes
 * every turn back.
 */
@ApplicationScoped
public class LocalLanguageModel implements LargeLanguageModel {

    static final String FAIL = "[tck:fail]";
    static final String HISTORY = "[tck:history]";
    private static final String PLACEHOLDER = "{}";

    private final Jsonb jsonb = JsonbBuilder.create();

    @Override
    public String query(String prompt, Object... params) {
        return send(render(prompt, params));
    }

    @Override
    public <T> T query(String prompt, Class<T> resultType) {
        return query(prompt, resultType, new Object[0]);
    }

    @Override
    public <T> T query(String prompt, Class<T> resultType, Object... params) {
        if (resultType == null) {
            throw new IllegalArgumentException("The result type is null");
        }
        String reply = query(prompt, params);
        try {
            return jsonb.fromJson(reply, resultType);
        } catch (JsonbException e) {
            throw new LLMException("The reply cannot be converted to " + resultType.getName(), e);
        }
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        if (type == null || !type.isInstance(this)) {
            throw new IllegalArgumentException("The model client is not a " + type);
        }
        return type.cast(this);
    }

    /**
     * The turn of the current conversation, or its history when the prompt asks for it.
     */
    private String send(String prompt) {
        if (prompt.contains(FAIL)) {
            throw new LLMException("The model service reported an error");
        }
        List<String> conversation = Workflow.conversation();
        if (prompt.contains(HISTORY)) {
            return String.join("\n", conversation);
        }
        conversation.add(prompt);
        return prompt;
    }

    private String render(String prompt, Object[] params) {
        if (prompt == null) {
            throw new IllegalArgumentException("The prompt is null");
        }
        Object[] values = params == null ? new Object[0] : params;
        int placeholders = 0;
        for (int at = prompt.indexOf(PLACEHOLDER); at >= 0; at = prompt.indexOf(PLACEHOLDER, at + PLACEHOLDER.length())) {
            placeholders++;
        }
        if (placeholders == 0) {
            if (values.length > 1) {
                throw new IllegalArgumentException("A prompt without placeholders takes at most one parameter, not "
                        + values.length);
            }
            return values.length == 0 ? prompt : prompt + "\n" + text(values[0]);
        }
        if (values.length != placeholders) {
            throw new IllegalArgumentException("The prompt has " + placeholders + " placeholders but "
                    + values.length + " parameters");
        }
        StringBuilder rendered = new StringBuilder();
        int from = 0;
        for (Object value : values) {
            int at = prompt.indexOf(PLACEHOLDER, from);
            rendered.append(prompt, from, at).append(text(value));
            from = at + PLACEHOLDER.length();
        }
        return rendered.append(prompt.substring(from)).toString();
    }

    /**
     * A String as it is; anything else in its JSON-B form, a JSON string without its quotes.
     */
    private String text(Object value) {
        if (value == null || value instanceof String) {
            return String.valueOf(value);
        }
        try {
            String json = jsonb.toJson(value);
            return json.startsWith("\"") ? jsonb.fromJson(json, String.class) : json;
        } catch (JsonbException e) {
            throw new IllegalArgumentException("The parameter cannot be serialized: " + value.getClass().getName(), e);
        }
    }
}
