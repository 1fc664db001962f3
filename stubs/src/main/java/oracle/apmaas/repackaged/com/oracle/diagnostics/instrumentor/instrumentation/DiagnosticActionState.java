/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** State an around action creates for one call and gets back in its post-processing. */
public interface DiagnosticActionState {
}
