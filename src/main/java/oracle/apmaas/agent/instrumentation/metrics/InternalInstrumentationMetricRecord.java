/*
 * Holds one measurement of an action: its class and class name, plus public start and end readings
 * of time, CPU and memory for the pre- and post-process phases, all filled in by the caller.
 */
package oracle.apmaas.agent.instrumentation.metrics;

public class InternalInstrumentationMetricRecord {

    final public String actionName;
    final public Class<?> actionClass;
    public boolean postOnly;
    /**
     * Every reading starts at 0 until assigned.
     */
    public long
            preProcessStartTimeNano,
            preProcessEndTimeNano,
            postProcessStartTimeNano,
            postProcessEndTimeNano,
            preProcessStartCpuNano,
            preProcessEndCpuNano,
            postProcessStartCpuNano,
            postProcessEndCpuNano,
            preProcessStartMemory,
            preProcessEndMemory,
            postProcessStartMemory,
            postProcessEndMemory;

    /**
     * The name comes from getName, so a null class throws NullPointerException.
     */
    public InternalInstrumentationMetricRecord(final Class actionClass) {
        this.actionName = actionClass.getName();
        this.actionClass=actionClass;
    }
}
