/*
 * Stand-in for the jakarta.ai.agent API, which no registry serves; written from what the kit calls.
 */
package jakarta.ai.agent;

/**
 * What a decision may return: whether the workflow goes on, and details that later methods of the
 * workflow can take as a parameter of their runtime type.
 *
 * @param success whether the workflow goes on
 * @param details the details, or null
 */
public record Result(boolean success, Object details) {
}
