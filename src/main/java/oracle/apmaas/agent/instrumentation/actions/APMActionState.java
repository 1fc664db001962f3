package oracle.apmaas.agent.instrumentation.actions;

import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricRecord;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticActionState;

/**
 * This class defines the state captured by a diagnostic action and can be used
 * to pass state from preProcess to postProcess.
 */
public class APMActionState implements DiagnosticActionState {

    /**
     * Read by the APMAroundAction helpers. context and metricRecord carry data from preProcess to
     * postProcess; metricRecord is null until set.
     */
    public Object[] args;
    public Object context;

    public InternalInstrumentationMetricRecord metricRecord = null;

}
