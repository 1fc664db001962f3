/*
 * Declares the JMX management interface. getMap exposes string-keyed Usage entries, and
 * UsageMXBean lists the per-usage getters, all returning boxed Long values except the action name.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.util.Map;

public interface InternalInstrumentationMetricMXBean {
    Map<String, InternalInstrumentationMetric.Usage> getMap();

    /**
     * The process-phase getters that Usage also defines are not declared here.
     */
    interface UsageMXBean {
        String getActionName();

        Long getInstrumentationCount();

        Long getPreProcessMinTimeNano();

        Long getPreProcessMaxTimeNano();

        Long getPreProcessTotalTimeNano();

        Long getPostProcessMinTimeNano();

        Long getPostProcessMaxTimeNano();

        Long getPostProcessTotalTimeNano();

        Long getPreProcessMinCpuNano();

        Long getPreProcessMaxCpuNano();

        Long getPreProcessTotalCpuNano();

        Long getPostProcessMinCpuNano();

        Long getPostProcessMaxCpuNano();

        Long getPostProcessTotalCpuNano();

        Long getPreProcessMinMemoryDelta();

        Long getPreProcessMaxMemoryDelta();

        Long getPreProcessTotalMemoryDelta();

        Long getPostProcessMinMemoryDelta();

        Long getPostProcessMaxMemoryDelta();

        Long getPostProcessTotalMemoryDelta();

    }
}
