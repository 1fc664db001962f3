/*
 * Gathers agent-wide counters in static atomics, so any thread can record events without locking
 * and a reporter can later drain them. Increment methods add to plain counters, and report methods
 * keep high-water marks of queue sizes and call-tree shapes. Keyed maps hold per-genre observation
 * counts and per-probe overhead sums. The reset methods read and zero each value with getAndSet,
 * so each call returns what built up since the previous call. s_requestTypes is the exception and
 * only grows.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;

/**
 * observation metric collector class providing a single access point for all observation related metrics.
 */
public class ObservationMetricCollector {
    public static final String APP_PROBE = "app";
    /**
     * Pairs a running sum with the number of additions. For example, adding 5 and then 7 leaves
     * value 12 and count 2.
     */
    public static class ActionOverhead {
        public AtomicLong value = new AtomicLong();
        public AtomicInteger count = new AtomicInteger();
    }

    /**
     * Both maps start with capacity 0 and grow on first insert. Keys are never removed; the reset
     * methods zero the values in place.
     */
    static ConcurrentHashMap<String, AtomicInteger> observationCount = new ConcurrentHashMap<String, AtomicInteger>(0);
    static ConcurrentHashMap<String, ActionOverhead> probeOverhead = new ConcurrentHashMap<String, ActionOverhead>(0);

    /**
     * Gets the probe's entry, creating it on first use, then adds value and bumps count by one.
     * The two updates are separate atomic steps.
     */
    public static void addOverhead(final String probe, long value) {
        ActionOverhead overhead = probeOverhead.get(probe);
        if (overhead == null) {
            // putIfAbsent followed by a second get makes racing first callers all use whichever
            // instance was stored first, so no addition goes to a discarded object.
            probeOverhead.putIfAbsent(probe, new ActionOverhead());
            overhead = probeOverhead.get(probe);
        }
        overhead.value.addAndGet(value);
        overhead.count.incrementAndGet();
    }

    public static void incObservationStartCount(final String opGenre) {
        String genre = opGenre;
        // ConcurrentHashMap cannot take a null key, so null genres are counted under
        // OperationGenre.UNKNOWN.
        if (genre == null) {
            genre = OperationGenre.UNKNOWN;
        }

        AtomicInteger count = observationCount.get(genre);
        if (count == null) {
            observationCount.putIfAbsent(genre, new AtomicInteger());
            count = observationCount.get(genre);
        }
        count.incrementAndGet();
    }

    public static void incObservationFailureCount() {
        s_observationFailureCount.incrementAndGet();
    }

    public static void incRequestMetricCount() {
        s_createdRequestMetricCount.incrementAndGet();
        // Atomic, so concurrent calls lose no counts. Nothing resets it.
        s_requestTypes.incrementAndGet();
    }
    /**
     * Unlike s_createdRequestMetricCount, which getMetricAndReset zeroes, this keeps growing.
     * After three incRequestMetricCount calls and one reset, that counter reads 0 while this
     * returns 3.
     */
    public static long getRequestTypesTotal(){
           return s_requestTypes.get();
    }
    public static void incLinkMetricCount() {
        s_createdLinkMetricCount.incrementAndGet();
    }

    public static void incInstanceCount() {
        s_createdInstanceCount.incrementAndGet();
    }

    /**
     * Adds the given amount rather than one; a negative amount lowers the counter. The int wraps
     * around past Integer.MAX_VALUE.
     */
    public static void incTransportCount(int count) {
        s_transportCount.addAndGet(count);
    }

    public static void incEMTransportCount(int count) {
        s_emTransportCount.addAndGet(count);
    }

    public static void incApplicationFailureCount(){
        s_applicationFailureCount.incrementAndGet();
    }

    public static void incBrowserRequestProcessedCount(){
        s_browserRequestProcessedCount.incrementAndGet();
    }

    public static void incBrowserInjectedCount(){
        s_browserInjectedCount.incrementAndGet();
    }
    public static void incBrowserExcludedDueConfigCount(){
        s_browserExcludedDueConfigCount.incrementAndGet();
    }
    public static void incBrowserExcludedDueNonHtmlCount(){
        s_browserExcludedDueNoneHtmlCount.incrementAndGet();
    }
    public static void incBrowserExcludedDueResetCount(){
        s_browserExcludedDueResetCount.incrementAndGet();
    }
    public static void incBrowserFailureCount(){
        s_browserFailureCount.incrementAndGet();
    }

    public static void incSqlIdCalculationCount(){
         s_sqlIdCalculationCount.incrementAndGet();
    }
    /**
     * Returns each genre's count since the last call and zeroes it. A genre that saw 4 starts
     * before the previous call and none since is returned as 0, because its key stays in the map.
     */
    public static Map<String, Integer> getMetricDetailsAndReset() {
        Map<String, Integer> ret = new HashMap<String, Integer>();
        for (String genre : observationCount.keySet()) {
            ret.put(genre, observationCount.get(genre).getAndSet(0));
        }
        return ret;
    }

    /**
     * Probes with count 0 are left out. The result holds new ActionOverhead copies, so changing
     * them does not touch the live counters. For example, a probe that took 5 and 7 comes back as
     * value 12, count 2, and is omitted on the next call unless more overhead arrives.
     */
    public static Map<String, ActionOverhead> getProbeOverheadAndReset() {
        Map<String, ActionOverhead> ret = new HashMap<String, ActionOverhead>();
        for (String probe : probeOverhead.keySet()) {
            ActionOverhead overhead = probeOverhead.get(probe);
            if (overhead.count.get() > 0) {
                ActionOverhead snapshot = new ActionOverhead();
                snapshot.count.set(overhead.count.getAndSet(0));
                snapshot.value.set(overhead.value.getAndSet(0));
                ret.put(probe, snapshot);
            }
        }
        return ret;
    }
    /**
     * Positional result of 21 ints. The order (request, link, instance, observation failure,
     * application failure, transport, link queue, request-type queue, sample queue, sender queue,
     * call-tree nodes, depth, concurrent trees, EM transport, then the browser counters and the
     * SQL id count) differs from the order of the field declarations. Readers index by position,
     * so a new counter must be appended to keep the existing indexes.
     */
    public static int[] getMetricAndReset() {
        return new int[]{
                s_createdRequestMetricCount.getAndSet(0),
                s_createdLinkMetricCount.getAndSet(0),
                s_createdInstanceCount.getAndSet(0),
                s_observationFailureCount.getAndSet(0),
                s_applicationFailureCount.getAndSet(0),
                s_transportCount.getAndSet(0),
                s_linkQueueSize.getAndSet(0),
                s_reqTypeQueueSize.getAndSet(0),
                s_sampleQueueSize.getAndSet(0),
                s_senderQueueSize.getAndSet(0),
                s_callTreeNodes.getAndSet(0),
                s_callDepthTree.getAndSet(0),
                s_concurrentCallTree.getAndSet(0),
                s_emTransportCount.getAndSet(0),
                s_browserRequestProcessedCount.getAndSet(0),
                s_browserInjectedCount.getAndSet(0),
                s_browserExcludedDueNoneHtmlCount.getAndSet(0),
                s_browserExcludedDueConfigCount.getAndSet(0),
                s_browserExcludedDueResetCount.getAndSet(0),
                s_browserFailureCount.getAndSet(0),
                s_sqlIdCalculationCount.getAndSet(0)

        };
    }

    /**
     * Keeps the largest size reported since the last getMetricAndReset. Reports of 5, 12 and 8
     * leave 12, and the reset then returns 12 and sets it back to 0.
     */
    public static void reportMetricsQueueSize(int reqTypeQueueSize, int linkQueueSize) {
        if (reqTypeQueueSize > s_reqTypeQueueSize.get()) {
            s_reqTypeQueueSize.set(reqTypeQueueSize);
        }
        if (linkQueueSize > s_linkQueueSize.get()) {
            s_linkQueueSize.set(linkQueueSize);
        }
    }

    public static void reportSampleQueueSize(int sampleQSize) {
        if (sampleQSize > s_sampleQueueSize.get()) {
            s_sampleQueueSize.set(sampleQSize);
        }
    }

    public static void reportSenderQueueSize(int senderQSize) {
        if (senderQSize > s_senderQueueSize.get()) {
            s_senderQueueSize.set(senderQSize);
        }
    }

    /**
     * The short arguments widen to int. Each value is kept as a high-water mark in the same way as
     * the queue sizes.
     */
    public static void reportCallTreeInfo(short callTreeNodes, short callTreeMaxDepth) {
        if (callTreeNodes > s_callTreeNodes.get()) {
            s_callTreeNodes.set(callTreeNodes);
        }
        if (callTreeMaxDepth > s_callDepthTree.get()) {
            s_callDepthTree.set(callTreeMaxDepth);
        }
    }

    public static void reportStartedCallTreeInfo(int startedCallTree) {
        if (startedCallTree > s_concurrentCallTree.get()) {
            s_concurrentCallTree.set(startedCallTree);
        }
    }

    /**
     * These counters are zeroed only by getMetricAndReset. s_requestTypes at the end is never
     * zeroed.
     */
    private static AtomicInteger s_createdRequestMetricCount = new AtomicInteger(0);
    private static AtomicInteger s_createdLinkMetricCount = new AtomicInteger(0);
    private static AtomicInteger s_createdInstanceCount = new AtomicInteger(0);
    private static AtomicInteger s_observationFailureCount = new AtomicInteger(0);
    private static AtomicInteger s_applicationFailureCount = new AtomicInteger(0);
    private static AtomicInteger s_transportCount = new AtomicInteger(0);
    private static AtomicInteger s_emTransportCount = new AtomicInteger(0);
    private static AtomicInteger s_linkQueueSize = new AtomicInteger(0);
    private static AtomicInteger s_reqTypeQueueSize = new AtomicInteger(0);
    private static AtomicInteger s_sampleQueueSize = new AtomicInteger(0);
    private static AtomicInteger s_senderQueueSize = new AtomicInteger(0);
    private static AtomicInteger s_callTreeNodes = new AtomicInteger(0);
    private static AtomicInteger s_callDepthTree = new AtomicInteger(0);
    private static AtomicInteger s_concurrentCallTree = new AtomicInteger(0);

    private static AtomicInteger s_browserRequestProcessedCount = new AtomicInteger(0);
    private static AtomicInteger s_browserInjectedCount = new AtomicInteger(0);
    private static AtomicInteger s_browserExcludedDueConfigCount = new AtomicInteger(0);
    private static AtomicInteger s_browserExcludedDueNoneHtmlCount = new AtomicInteger(0);
    private static AtomicInteger s_browserExcludedDueResetCount = new AtomicInteger(0);
    private static AtomicInteger s_browserFailureCount = new AtomicInteger(0);

    private static AtomicInteger s_sqlIdCalculationCount = new AtomicInteger(0);
    private static AtomicLong s_requestTypes = new AtomicLong(0);

}
