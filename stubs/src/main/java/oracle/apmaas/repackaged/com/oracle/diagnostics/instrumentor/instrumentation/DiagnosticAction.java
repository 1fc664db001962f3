/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** An action that a monitor runs at its join points. */
public interface DiagnosticAction {

    String getType();

    void setDiagnosticMonitor(DiagnosticMonitor monitor);
}
