/*
 * Unchecked exception that carries a message and its underlying cause.
 */
package oracle.apmaas.agent.instrumentation;

public class AgentProcessingException extends RuntimeException {
    public AgentProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
