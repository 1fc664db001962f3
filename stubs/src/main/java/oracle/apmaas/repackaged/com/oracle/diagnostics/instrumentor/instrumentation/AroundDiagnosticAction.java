/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** An action run before and after the join point; each call gets a state of its own. */
public interface AroundDiagnosticAction extends DiagnosticAction {

    DiagnosticActionState createState();
}
