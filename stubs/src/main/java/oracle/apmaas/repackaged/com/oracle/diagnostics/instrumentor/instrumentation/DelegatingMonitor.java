/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** A monitor that delegates to the actions it holds. */
public interface DelegatingMonitor extends DiagnosticMonitor {

    DiagnosticAction[] getActions();
}
