/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** What one monitor of a woven method holds during one call. */
public class MonitorLocalHolder {

    public DiagnosticMonitor monitor;

    public DiagnosticAction[] actions;

    public DiagnosticActionState[] states;
}
