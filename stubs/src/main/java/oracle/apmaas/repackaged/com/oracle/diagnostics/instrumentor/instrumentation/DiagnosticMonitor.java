/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** A monitor woven into the selected methods; its type names what the support class runs. */
public interface DiagnosticMonitor {

    String getType();

    String getDiagnosticVolume();

    void setDiagnosticVolume(String diagnosticVolume);

    String getEventClassName();

    Class getEventClass();

    void setEventClassName(String eventClassName);
}
