/*
 * Keeps per-action instrumentation cost statistics in a form shaped for JMX. The outer object's
 * one attribute is a concurrent map from a string key to a Usage entry. Each Usage carries its
 * action name plus atomic counters for count, time, CPU and memory delta, kept per phase
 * (pre-process, post-process and process) as a min, a max and a total. Its getters only read the
 * atomics; all updates come from whoever holds the public fields. Annotations on the count and the
 * pre/post counters carry min, max and aggregate flags that code can read at run time.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The type and subtype values stay available at run time because the annotation has RUNTIME
 * retention.
 */
@InternalInstrumentationMetricObject(type = "internal", subtype = "instrumentation")
public class InternalInstrumentationMetric implements InternalInstrumentationMetricMXBean {
    /**
     * Non-final and static, so a new value only changes the permit count of Usage entries created
     * after the change; existing semaphores keep the permits they were built with.
     */
    static int SEMAPHORE_SIZE = 10000;
    /**
     * Public and mutable, so any caller may add or remove entries directly. ConcurrentHashMap
     * rejects null keys and null values.
     */
    public ConcurrentHashMap<String, Usage> map = new ConcurrentHashMap<>();

    /**
     * Returns the live map itself, so entries added later show up in an earlier returned
     * reference.
     */
    @Override
    public Map<String, Usage> getMap() {
        return map;
    }

    public static class Usage implements UsageMXBean {
        /**
         * A fair semaphore hands out permits to waiting threads in arrival order.
         */
        Semaphore semaphore = new Semaphore(SEMAPHORE_SIZE, true);
        /**
         * Unbounded lock-free queue of raw records. Each Usage instance has its own queue and its
         * own semaphore.
         */
        ConcurrentLinkedQueue<InternalInstrumentationMetricRecord> queue = new ConcurrentLinkedQueue<>();

        /**
         * Lets the JMX MXBean framework rebuild a Usage from its open-data form through this
         * constructor. Only actionName is carried over; every counter takes its field initializer
         * value.
         */
        @ConstructorProperties({
                "actionName"
        })
        public Usage(String actionName) {
            this.actionName = actionName;
        }

        public String actionName = null;

        /**
         * Count and totals are flagged aggregate, while the min and max fields below are not. All
         * annotated fields set min and max to true.
         */
        @InternalInstrumentationMetricField(name = "InstrumentationCount", min = true, max = true, aggregate = true)
        public AtomicLong instrumentationCount = new AtomicLong(0L);

        /**
         * Each min counter starts at -1, while the matching max and total start at 0. A read
         * before any update therefore returns -1 for a min and 0 for the rest.
         */
        @InternalInstrumentationMetricField(name = "PreProcessMinTimeNano", min = true, max = true)
        public AtomicLong preProcessMinTimeNano = new AtomicLong(-1L);
        @InternalInstrumentationMetricField(name = "PreProcessMaxTimeNano", min = true, max = true)
        public AtomicLong preProcessMaxTimeNano = new AtomicLong(0L);
        @InternalInstrumentationMetricField(name = "PreProcessTotalTimeNano", min = true, max = true, aggregate = true)
        public AtomicLong preProcessTotalTimeNano = new AtomicLong(0L);

        @InternalInstrumentationMetricField(name = "PostProcessMinTimeNano", min = true, max = true)
        public AtomicLong postProcessMinTimeNano = new AtomicLong(-1L);
        @InternalInstrumentationMetricField(name = "PostProcessMaxTimeNano", min = true, max = true)
        public AtomicLong postProcessMaxTimeNano = new AtomicLong(0L);
        @InternalInstrumentationMetricField(name = "PostProcessTotalTimeNano", min = true, max = true, aggregate = true)
        public AtomicLong postProcessTotalTimeNano = new AtomicLong(0L);


        @InternalInstrumentationMetricField(name = "PreProcessMinCpuNano", min = true, max = true)
        public AtomicLong preProcessMinCpuNano = new AtomicLong(-1L);
        @InternalInstrumentationMetricField(name = "PreProcessMaxCpuNano", min = true, max = true)
        public AtomicLong preProcessMaxCpuNano = new AtomicLong(0L);
        @InternalInstrumentationMetricField(name = "PreProcessTotalCpuNano", min = true, max = true, aggregate = true)
        public AtomicLong preProcessTotalCpuNano = new AtomicLong(0L);

        @InternalInstrumentationMetricField(name = "PostProcessMinCpuNano", min = true, max = true)
        public AtomicLong postProcessMinCpuNano = new AtomicLong(-1L);
        @InternalInstrumentationMetricField(name = "PostProcessMaxCpuNano", min = true, max = true)
        public AtomicLong postProcessMaxCpuNano = new AtomicLong(0L);
        @InternalInstrumentationMetricField(name = "PostProcessTotalCpuNano", min = true, max = true, aggregate = true)
        public AtomicLong postProcessTotalCpuNano = new AtomicLong(0L);

        @InternalInstrumentationMetricField(name = "PreProcessMinMemoryDelta", min = true, max = true)
        public AtomicLong preProcessMinMemoryDelta = new AtomicLong(-1L);
        @InternalInstrumentationMetricField(name = "PreProcessMaxMemoryDelta", min = true, max = true)
        public AtomicLong preProcessMaxMemoryDelta = new AtomicLong(0L);
        @InternalInstrumentationMetricField(name = "PreProcessTotalMemoryDelta", min = true, max = true, aggregate = true)
        public AtomicLong preProcessTotalMemoryDelta = new AtomicLong(0L);

        @InternalInstrumentationMetricField(name = "PostProcessMinMemoryDelta", min = true, max = true)
        public AtomicLong postProcessMinMemoryDelta = new AtomicLong(-1L);
        @InternalInstrumentationMetricField(name = "PostProcessMaxMemoryDelta", min = true, max = true)
        public AtomicLong postProcessMaxMemoryDelta = new AtomicLong(0L);
        @InternalInstrumentationMetricField(name = "PostProcessTotalMemoryDelta", min = true, max = true, aggregate = true)
        public AtomicLong postProcessTotalMemoryDelta = new AtomicLong(0L);


        @Override
        public String getActionName() {
            return actionName;
        }

        //process
        public AtomicLong processMinTimeNano = new AtomicLong(-1L);
        public AtomicLong processMaxTimeNano = new AtomicLong(0L);
        public AtomicLong processTotalTimeNano = new AtomicLong(0L);


        public AtomicLong processMinCpuNano = new AtomicLong(-1L);
        public AtomicLong processMaxCpuNano = new AtomicLong(0L);
        public AtomicLong processTotalCpuNano = new AtomicLong(0L);

        public AtomicLong processMinMemoryDelta = new AtomicLong(-1L);
        public AtomicLong processMaxMemoryDelta = new AtomicLong(0L);
        public AtomicLong processTotalMemoryDelta = new AtomicLong(0L);

        /**
         * Each getter boxes one atomic read into a Long. Reading several getters gives no
         * consistent snapshot across counters, because updates can land between reads.
         */
        public Long getProcessMinTimeNano() {
            return processMinTimeNano.get();
        }

        public Long getProcessMaxTimeNano() {
            return processMaxTimeNano.get();
        }

        public Long getProcessTotalTimeNano() {
            return processTotalTimeNano.get();
        }

        public Long getProcessMinCpuNano() {
            return processMinCpuNano.get();
        }

        public Long getProcessMaxCpuNano() {
            return processMaxCpuNano.get();
        }

        public Long getProcessTotalCpuNano() {
            return processTotalCpuNano.get();
        }

        public Long getProcessMinMemoryDelta() {
            return processMinMemoryDelta.get();
        }

        public Long getProcessMaxMemoryDelta() {
            return processMaxMemoryDelta.get();
        }

        public Long getProcessTotalMemoryDelta() {
            return processTotalMemoryDelta.get();
        }

        /**
         * Declared in UsageMXBean, unlike the process getters above.
         */
        @Override
        public Long getInstrumentationCount() {
            return instrumentationCount.get();
        }

        @Override
        public Long getPreProcessMinTimeNano() {
            return preProcessMinTimeNano.get();
        }

        @Override
        public Long getPreProcessMaxTimeNano() {
            return preProcessMaxTimeNano.get();
        }

        @Override
        public Long getPreProcessTotalTimeNano() {
            return preProcessTotalTimeNano.get();
        }

        @Override
        public Long getPostProcessMinTimeNano() {
            return postProcessMinTimeNano.get();
        }

        @Override
        public Long getPostProcessMaxTimeNano() {
            return postProcessMaxTimeNano.get();
        }

        @Override
        public Long getPostProcessTotalTimeNano() {
            return postProcessTotalTimeNano.get();
        }

        @Override
        public Long getPreProcessMinCpuNano() {
            return preProcessMinCpuNano.get();
        }

        @Override
        public Long getPreProcessMaxCpuNano() {
            return preProcessMaxCpuNano.get();
        }

        @Override
        public Long getPreProcessTotalCpuNano() {
            return preProcessTotalCpuNano.get();
        }

        @Override
        public Long getPostProcessMinCpuNano() {
            return postProcessMinCpuNano.get();
        }

        @Override
        public Long getPostProcessMaxCpuNano() {
            return postProcessMaxCpuNano.get();
        }

        @Override
        public Long getPostProcessTotalCpuNano() {
            return postProcessTotalCpuNano.get();
        }

        @Override
        public Long getPreProcessMinMemoryDelta() {
            return preProcessMinMemoryDelta.get();
        }

        @Override
        public Long getPreProcessMaxMemoryDelta() {
            return preProcessMaxMemoryDelta.get();
        }

        @Override
        public Long getPreProcessTotalMemoryDelta() {
            return preProcessTotalMemoryDelta.get();
        }

        @Override
        public Long getPostProcessMinMemoryDelta() {
            return postProcessMinMemoryDelta.get();
        }

        @Override
        public Long getPostProcessMaxMemoryDelta() {
            return postProcessMaxMemoryDelta.get();
        }

        @Override
        public Long getPostProcessTotalMemoryDelta() {
            return postProcessTotalMemoryDelta.get();
        }
    }
}
