/*
 * Holds aggregated diagnostics: a total overhead counter plus one Usage per key, each carrying
 * atomic totals for the pre, post, app and app self phases in time, CPU and allocated memory.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public class ActionDiagnosticMetric {
    /**
     * Permits per Usage: updateUsage takes one per record and a snapshot takes all, so a snapshot
     * waits for in-flight updates and blocks new ones until it releases them.
     */
    static int SEMAPHORE_SIZE = 10000;
    public AtomicLong actionDiagnosticOverhead = new AtomicLong(0);
    public ConcurrentHashMap<String, Usage> map = new ConcurrentHashMap<String, Usage>();

    public Map<String, Usage> getMap() {
        return map;
    }

    public static class Usage {
        Semaphore semaphore = null;
        ConcurrentLinkedQueue<InternalInstrumentationMetricRecord> queue = null;
        public String actionName = null;
        public AtomicLong instrumentationCount = new AtomicLong(0);
        public AtomicLong preProcessTotalTimeNano = new AtomicLong(0);
        public AtomicLong postProcessTotalTimeNano = new AtomicLong(0);
        public AtomicLong appProcessTotalTimeNano = new AtomicLong(0);
        public AtomicLong appSelfTotalTimeNano = new AtomicLong(0);
        public AtomicLong preProcessTotalCpuNano = new AtomicLong(0);
        public AtomicLong postProcessTotalCpuNano = new AtomicLong(0);
        public AtomicLong appProcessTotalCpuNano = new AtomicLong(0);
        public AtomicLong appSelfTotalCpuNano = new AtomicLong(0);
        public AtomicLong preProcessTotalMemoryDelta = new AtomicLong(0);
        public AtomicLong postProcessTotalMemoryDelta = new AtomicLong(0);
        public AtomicLong appProcessTotalMemoryDelta = new AtomicLong(0);
        public AtomicLong appSelfTotalMemoryDelta = new AtomicLong(0);

        public Usage() {
        }

        /**
         * Only this constructor creates the fair semaphore and the queue; a Usage built with the
         * no-arg constructor has both null and cannot go through updateUsage.
         */
        public Usage(String actionName) {
            this.actionName = actionName;
            this.semaphore = new Semaphore(SEMAPHORE_SIZE, true);
            this.queue = new ConcurrentLinkedQueue<InternalInstrumentationMetricRecord>();
        }
    }
}
