/*
 * Accumulates per-action wall-clock, CPU and allocated-memory figures for the agent's own
 * instrumentation work. A record's four update calls run in the order pre start, pre end, post
 * start, post end. Pre start, or post start for stateless actions, opens a node on a per-thread
 * stack of ActionDiagnosticDependencyNode, and post end closes it, so nested actions can be
 * subtracted from an enclosing action's application time. updatePostProcessEnd folds the record
 * into the shared actionAggregateMetric map under a key built from the action name.
 * getAggregateMetricAndReset copies and zeroes those totals. Sampling, nesting and aggregation run
 * only while detailedOverhead is set.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.metrics.ActionDiagnosticMetric.Usage;
import oracle.apmaas.agent.instrumentation.util.StringUtil;

public class ActionDiagnosticCollector {
    private static final Logger LOGGER = Logger.getLogger(ActionDiagnosticCollector.class.getCanonicalName());
    /**
     * enable automatic deletion of the auto generated metric names
     */
    public static boolean enableAutomaticCleanup = true;
     
    /**
     * Live accumulator shared by every thread; a reset copies its counters into a new object and
     * zeroes them in place, so this instance itself is never replaced.
     */
    static ActionDiagnosticMetric actionAggregateMetric = new ActionDiagnosticMetric();

    /**
     * Innermost open dependency node for the current thread; createDependencyNode pushes by making
     * the new node a child of this one, and completeDependencyNode pops back to the parent or
     * clears the slot at the outermost level.
     */
    public static ThreadLocal<ActionDiagnosticDependencyNode> actionDiagnosticTL = new ThreadLocal<ActionDiagnosticDependencyNode>();

    /**
     * group by operation name and group by deployment name are not mutually exclusive.
     * when both are enabled the key carries both names.
     */
    public static DynamicPropertyBoolean groupByOperationName = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.groupByOperationName", false);
    public static DynamicPropertyBoolean groupByDeploymentName = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.groupByDeploymentName", false);

    // application self time: the time between pre process end and post process start,
    // minus the time spent in nested actions.
    public static DynamicPropertyBoolean enableAppSelfCollection = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.enableAppSelf", true);
    /**
     * memory allocation is read through getThreadAllocatedBytes
     */
    public static DynamicPropertyBoolean enableMemoryAllocationCollection = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.enableMemoryAllocation", false);
    /**
     * When false, getThreadCpuTimeNano returns 0 and updateUsage skips every CPU total.
     */
    public static DynamicPropertyBoolean enableCpuTimeCollection = new DynamicPropertyBoolean("oracle.apmaas.agent.support.action_diagnostic.enableCpuTime", false);
    

    /**
     * Lists matched by substring against InvocationInfo.operationGenre in updatePostProcessEnd; an
     * exclude match wins because it is tested after the include match.
     */
    public static DynamicPropertyString includeGenre = new DynamicPropertyString("oracle.apmaas.agent.support.action_diagnostic.includeGenre");
    public static DynamicPropertyString excludeGenre = new DynamicPropertyString("oracle.apmaas.agent.support.action_diagnostic.excludeGenre");

    /**
     * Master switch: when false, the update methods only stamp wall-clock times (plus
     * statusOverhead reporting), no nodes or usage entries are made, and
     * getAggregateMetricAndReset returns an empty snapshot.
     */
    public static boolean detailedOverhead = false;
    /**
     * Independent of detailedOverhead: reports each pre and post phase duration to
     * ObservationMetricCollector under the action name.
     */
    public static boolean statusOverhead = false;

    /**
     * Stamps the record's pre phase start; with detailedOverhead it also samples CPU and allocated
     * bytes and pushes a dependency node so later actions on this thread nest under it.
     */
    public static void updatePreProcessStart(InternalInstrumentationMetricRecord metric) {
        if (metric == null) return;
        // Read once and reused as the stamped start, so the overhead measured in finally covers
        // exactly this call's own work.
        long startTime = System.nanoTime();
        try {
            metric.preProcessStartTimeNano = startTime;
            if (detailedOverhead) {
                metric.preProcessStartCpuNano = getThreadCpuTimeNano();
                metric.preProcessStartMemory = getThreadAllocatedMemory();
                createDependencyNode(metric);
            }
        } finally {
            // In finally so the collector's own cost is counted even when a sample throws.
            if (detailedOverhead) {
                long timeTaken = System.nanoTime() - startTime;
                actionAggregateMetric.actionDiagnosticOverhead.addAndGet(timeTaken);
            }
        }
    }

    /**
     * metric.preProcessStartTimeNano must be updated first
     * @param metric
     */
    public static void updatePreProcessEnd(InternalInstrumentationMetricRecord metric) {
        if (metric == null) return;
        long startTime = System.nanoTime();
        try {
            // The pre phase ends when this call begins, so the sampling done below is not part of
            // preProcessTotalTimeNano.
            metric.preProcessEndTimeNano = startTime;
            if (statusOverhead) {
                ObservationMetricCollector.addOverhead(metric.actionName, metric.preProcessEndTimeNano - metric.preProcessStartTimeNano);
            }
            if (detailedOverhead) {
                metric.preProcessEndCpuNano = getThreadCpuTimeNano();
                metric.preProcessEndMemory = getThreadAllocatedMemory();
            }
        } finally {
            if (detailedOverhead) {
                long timeTaken = System.nanoTime() - startTime;
                actionAggregateMetric.actionDiagnosticOverhead.addAndGet(timeTaken);
            }
        }
    }

    /**
     * Stamps the post phase start; stateless actions are marked postOnly and also get a node here,
     * and createDependencyNode reuses the top node when it already belongs to this record.
     */
    public static void updatePostProcessStart(InternalInstrumentationMetricRecord metric) {
        if (metric == null) return;
        long startTime = System.nanoTime();
        try {
            metric.postProcessStartTimeNano = startTime;
            if (detailedOverhead) {
                metric.postProcessStartCpuNano = getThreadCpuTimeNano();
                metric.postProcessStartMemory = getThreadAllocatedMemory();
                if (APMStatelessAction.class.isAssignableFrom(metric.actionClass)) {
                    // stateless post action is a little different.  we need to pair the pre-post no matter what
                    metric.postOnly = true;
                    createDependencyNode(metric);
                }
            }
        } finally {
            if (detailedOverhead) {
                long timeTaken = System.nanoTime() - startTime;
                actionAggregateMetric.actionDiagnosticOverhead.addAndGet(timeTaken);
            }
        }
    }

    /**
     * Form with no context: the usage key is the bare action name and no genre match can occur.
     */
    public static void updatePostProcessEnd(InternalInstrumentationMetricRecord metric) {
        updatePostProcessEnd(metric, null);
    }

    /**
     * metric.preProcessEndTimeNano must be updated first
     * @param metric
     * @param actionStateContext
     */
    public static void updatePostProcessEnd(InternalInstrumentationMetricRecord metric, Object actionStateContext) {
        if (metric == null) return;
        long startTime = System.nanoTime();
        try {
            metric.postProcessEndTimeNano = System.nanoTime();
            if (statusOverhead) {
                // The post phase duration, as updatePreProcessEnd adds the pre phase one.
                ObservationMetricCollector.addOverhead(metric.actionName, metric.postProcessEndTimeNano - metric.postProcessStartTimeNano);
            }
            if (detailedOverhead) {
                metric.postProcessEndCpuNano = getThreadCpuTimeNano();
                metric.postProcessEndMemory = getThreadAllocatedMemory();

                // Pops this record's node off the thread stack before usage is recorded; the node
                // itself stays in recordLookup until updateUsage takes it out.
                completeDependencyNode(metric);

                // With action name A, both grouping flags on, operationName op and deploymentName
                // dep, the key becomes A#op#dep; a null name just skips its suffix.
                String key = metric.actionName;
                // Starting value is true when no include list is set or when an exclude list is
                // set; with only an include list, a record counts only if its context's genre
                // matches, so calls without an InvocationInfo are not recorded.
                boolean doUpdateUsage = StringUtil.isEmpty(includeGenre.value) || StringUtil.isNotEmpty(excludeGenre.value);
                if (actionStateContext != null && actionStateContext instanceof InvocationInfo) {
                    InvocationInfo invInfo = (InvocationInfo) actionStateContext;
                    if (groupByOperationName.value && (invInfo.operationName != null)) {
                        key = key + "#" + invInfo.operationName;
                    }
                    if (groupByDeploymentName.value && (invInfo.deploymentName != null)) {
                        key = key + "#" + invInfo.deploymentName;
                    }
                    // contains is a plain substring test on the configured string, for example
                    // genre jms matches the value ejb,jms.
                    if (StringUtil.isNotEmpty(includeGenre.value) && includeGenre.value.contains(invInfo.operationGenre)) {
                        doUpdateUsage = true;
                    }
                    // Tested after include, so a genre found in both lists is excluded.
                    if (StringUtil.isNotEmpty(excludeGenre.value) && excludeGenre.value.contains(invInfo.operationGenre)) {
                        doUpdateUsage = false;
                    }
                }
                if (doUpdateUsage) {
                    updateUsage(actionAggregateMetric.map, key, metric);
                }
            }
        } finally {
            if (detailedOverhead) {
                long timeTaken = System.nanoTime() - startTime;
                actionAggregateMetric.actionDiagnosticOverhead.addAndGet(timeTaken);
            }
        }
    }

    /**
     * Adds one record's phase deltas to the Usage for key, creating it on first use. Each call
     * takes a single permit; if none is available the record is queued on the Usage instead and
     * replayed by a later snapshot call.
     */
    private static void updateUsage(ConcurrentMap<String, Usage> map, String key, InternalInstrumentationMetricRecord metric) {
        Usage usage = map.get(key);
        if (usage == null) {
            // putIfAbsent returns null when this thread's Usage was inserted, so the map is read
            // again; otherwise the existing Usage is returned and the new one is dropped.
            usage = map.putIfAbsent(key, new Usage(metric.actionName));
            if (usage == null) {
                usage = map.get(key);
            }
        }
        if (usage.semaphore.tryAcquire()) {
            try {
                usage.instrumentationCount.incrementAndGet();
                usage.preProcessTotalTimeNano.addAndGet(metric.preProcessEndTimeNano - metric.preProcessStartTimeNano);
                usage.postProcessTotalTimeNano.addAndGet(metric.postProcessEndTimeNano - metric.postProcessStartTimeNano);
                if (enableCpuTimeCollection.value) {
                    usage.preProcessTotalCpuNano.addAndGet(metric.preProcessEndCpuNano - metric.preProcessStartCpuNano);
                    usage.postProcessTotalCpuNano.addAndGet(metric.postProcessEndCpuNano - metric.postProcessStartCpuNano);
                }
                if (enableMemoryAllocationCollection.value) {
                    usage.preProcessTotalMemoryDelta.addAndGet(metric.preProcessEndMemory - metric.preProcessStartMemory);
                    usage.postProcessTotalMemoryDelta.addAndGet(metric.postProcessEndMemory - metric.postProcessStartMemory);
                }
                // postOnly records get no app process or app self figures; they only report their
                // post phase to the parent node.
                if (!metric.postOnly) {
                    long appProcessTimeNano = 0;
                    long appProcessCpuNano = 0;
                    long appProcessMemoryDelta = 0;
                    // Application time is the gap between pre end and post start: pre end at 1000
                    // ns and post start at 5000 ns give 4000.
                    appProcessTimeNano = (metric.postProcessStartTimeNano - metric.preProcessEndTimeNano);
                    usage.appProcessTotalTimeNano.addAndGet(appProcessTimeNano);
                    if (enableCpuTimeCollection.value) {
                        appProcessCpuNano = (metric.postProcessStartCpuNano - metric.preProcessEndCpuNano);
                        usage.appProcessTotalCpuNano.addAndGet(appProcessCpuNano);
                    }
                    if (enableMemoryAllocationCollection.value) {
                        appProcessMemoryDelta = (metric.postProcessStartMemory - metric.preProcessEndMemory);
                        usage.appProcessTotalMemoryDelta.addAndGet(appProcessMemoryDelta);
                    }
                    if (enableAppSelfCollection.value) {
                        ActionDiagnosticDependencyNode node = ActionDiagnosticDependencyNode.recordLookup.remove(metric);
                        if (node != null) {
                            // Self time removes the full spans of nested actions that finished
                            // inside: with 4000 ns app time and children totalling 1500, self is
                            // 2500; CPU and memory follow the same subtraction.
                            appProcessTimeNano -= node.childrenRecord.totalTimeNano;
                            appProcessCpuNano -= node.childrenRecord.totalCpuNano;
                            appProcessMemoryDelta -= node.childrenRecord.totalMemoryDelta;
                        }
                        // A nested action adds its whole span, pre start to post end, to the
                        // parent's childrenRecord, which the parent subtracts when its own record
                        // reaches the self-time step above.
                        if ((node != null) && (node.parent != null)) {
                            node.parent.children.remove(node);
                            node.parent.childrenRecord.totalTimeNano += (metric.postProcessEndTimeNano - metric.preProcessStartTimeNano);
                            node.parent.childrenRecord.totalCpuNano += (metric.postProcessEndCpuNano - metric.preProcessStartCpuNano);
                            node.parent.childrenRecord.totalMemoryDelta += (metric.postProcessEndMemory - metric.preProcessStartMemory);
                        }

                        usage.appSelfTotalTimeNano.addAndGet(appProcessTimeNano);
                        usage.appSelfTotalCpuNano.addAndGet(appProcessCpuNano);
                        usage.appSelfTotalMemoryDelta.addAndGet(appProcessMemoryDelta);
                    }

                } else {
                    // Stateless case: the parent is charged only this record's post phase span.
                    ActionDiagnosticDependencyNode node = ActionDiagnosticDependencyNode.recordLookup.remove(metric);
                    if ((node != null) && (node.parent != null)) {
                        node.parent.children.remove(node);
                        node.parent.childrenRecord.totalTimeNano += (metric.postProcessEndTimeNano - metric.postProcessStartTimeNano);
                        node.parent.childrenRecord.totalCpuNano += (metric.postProcessEndCpuNano - metric.postProcessStartCpuNano);
                        node.parent.childrenRecord.totalMemoryDelta += (metric.postProcessEndMemory - metric.postProcessStartMemory);
                    }
                }
            } finally {
                // Released in finally so an exception cannot strand a permit and keep later
                // snapshots from acquiring all of them.
                usage.semaphore.release();
            }
        } else {
            // Permit denied because a snapshot holds the permits or SEMAPHORE_SIZE updates are in
            // flight, so the record waits here until getAggregateMetricAndReset replays it.
            usage.queue.add(metric);
        }
    }

    /**
     * snapshot all the internalInstrumentationMetric captured in this iteration
     * reset it to 0 upon the read.
     */
    public static ActionDiagnosticMetric getActionAggregateMetricAndReset() {
        return getAggregateMetricAndReset(actionAggregateMetric);
    }

    /**
     * Copies every Usage's counters into a new ActionDiagnosticMetric and zeroes them in place, so
     * each snapshot covers only the interval since the last one; Usage objects stay in the map
     * with their semaphore and queue.
     */
    public static ActionDiagnosticMetric getAggregateMetricAndReset(ActionDiagnosticMetric aggregateMetric) {
        ActionDiagnosticMetric snapshot = new ActionDiagnosticMetric();
        // Nothing is collected without detailedOverhead, so the empty snapshot is returned and the
        // live counters are left as they are.
        if (!detailedOverhead) return snapshot;
        // getAndSet reads and resets in one atomic step, so overhead added concurrently lands in
        // this snapshot or the next one.
        snapshot.actionDiagnosticOverhead.set(aggregateMetric.actionDiagnosticOverhead.getAndSet(0));
        // aggregate current snapshot 
        for (Object obj : aggregateMetric.map.entrySet().toArray()) {
            // The loop works on a copied array of entries, so keys added or removed during the
            // loop do not change which entries it visits.
            Map.Entry<String, Usage> entry = (Map.Entry<String, Usage>) obj;
            String name = entry.getKey();
            Usage aggUsage = entry.getValue();

            if (!aggUsage.queue.isEmpty()) {
                InternalInstrumentationMetricRecord record;
                while ((record = aggUsage.queue.poll()) != null) {
                    // Drained records go back under the key they were queued for, so any operation
                    // or deployment suffix is kept.
                    updateUsage(aggregateMetric.map, name, record);
                }
            }

            // Cleanup drops only a key that saw no records since the last reset and has no update
            // in flight, meaning all SEMAPHORE_SIZE permits are free; its next record recreates it
            // through updateUsage.
            if (enableAutomaticCleanup && aggUsage.instrumentationCount.get() == 0 &&
                    aggUsage.semaphore.availablePermits() == ActionDiagnosticMetric.SEMAPHORE_SIZE) {
                aggregateMetric.map.remove(entry.getKey());
            } else {
                boolean semaphoreAcquired = false;
                try {
                    // Taking all permits shuts updateUsage out of this key while the copy is made;
                    // the wait is bounded at one second.
                    semaphoreAcquired = entry.getValue().semaphore.tryAcquire(ActionDiagnosticMetric.SEMAPHORE_SIZE, 1000, TimeUnit.MILLISECONDS);
                    Usage usageSnapshot = new Usage(aggUsage.actionName);
                    // Each counter is read and zeroed with getAndSet, so the copy holds this
                    // interval's totals and the live Usage starts the next one from zero.
                    usageSnapshot.instrumentationCount.set(aggUsage.instrumentationCount.getAndSet(0));
                    usageSnapshot.preProcessTotalTimeNano.set(aggUsage.preProcessTotalTimeNano.getAndSet(0));
                    usageSnapshot.preProcessTotalCpuNano.set(aggUsage.preProcessTotalCpuNano.getAndSet(0));
                    usageSnapshot.preProcessTotalMemoryDelta.set(aggUsage.preProcessTotalMemoryDelta.getAndSet(0));
                    usageSnapshot.postProcessTotalTimeNano.set(aggUsage.postProcessTotalTimeNano.getAndSet(0));
                    usageSnapshot.postProcessTotalCpuNano.set(aggUsage.postProcessTotalCpuNano.getAndSet(0));
                    usageSnapshot.postProcessTotalMemoryDelta.set(aggUsage.postProcessTotalMemoryDelta.getAndSet(0));
                    usageSnapshot.appSelfTotalTimeNano.set(aggUsage.appSelfTotalTimeNano.getAndSet(0));
                    usageSnapshot.appSelfTotalCpuNano.set(aggUsage.appSelfTotalCpuNano.getAndSet(0));
                    usageSnapshot.appSelfTotalMemoryDelta.set(aggUsage.appSelfTotalMemoryDelta.getAndSet(0));
                    usageSnapshot.appProcessTotalTimeNano.set(aggUsage.appProcessTotalTimeNano.getAndSet(0));
                    usageSnapshot.appProcessTotalCpuNano.set(aggUsage.appProcessTotalCpuNano.getAndSet(0));
                    usageSnapshot.appProcessTotalMemoryDelta.set(aggUsage.appProcessTotalMemoryDelta.getAndSet(0));

                    // Snapshot keys match the live keys, including any # suffixes.
                    snapshot.map.put(name, usageSnapshot);
                } catch (Exception e) {
                    Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.FINEST, "Cannot collect internal metrics [lastProcessingName=" + name + "]", e);
                } finally {
                    if (semaphoreAcquired) {
                        // All permits are returned together, reopening the key to updateUsage.
                        aggUsage.semaphore.release(ActionDiagnosticMetric.SEMAPHORE_SIZE);
                    } else {
                        Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.FINEST, "Cannot acquire enough permit [name=" + name + "]" +
                                "[needed = " + ActionDiagnosticMetric.SEMAPHORE_SIZE + "]" +
                                "[available = " + aggUsage.semaphore.availablePermits() + "]");
                    }
                }
                // records queued while the permits were held may still be waiting
                InternalInstrumentationMetricRecord record;
                while ((record = aggUsage.queue.poll()) != null) {
                    updateUsage(aggregateMetric.map, name, record);
                }
            }
        }
        return snapshot;
    }

    private static final MBeanServer MB_SERVER = ManagementFactory.getPlatformMBeanServer();
    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
    /**
     * Parameter type list for MBeanServer.invoke, naming the single long thread id argument of
     * getThreadAllocatedBytes.
     */
    private static final String[] GET_THREAD_ALLOCATED_BYTES_SIGNATURES = new String[]{long.class.getName()};
    private static final String GET_THREAD_ALLOCATED_BYTES_METHOD = "getThreadAllocatedBytes";
    /**
     * Left null if the name cannot be built; the static block logs the failure instead of failing
     * class loading.
     */
    private static final ObjectName THREAD_MX_BEAN_OBJECT_NAME;

    static {
        ObjectName objName = null;
        try {
            objName = new ObjectName("java.lang:type=Threading");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, " Exception while creating instance of management factory " + e.toString(), e);
        }
        THREAD_MX_BEAN_OBJECT_NAME = objName;
    }

    /**
     * Returns 0 when CPU collection is off, so every CPU start and end stamp is 0 and their
     * differences are 0.
     */
    private static long getThreadCpuTimeNano() {
        if (enableCpuTimeCollection.value) {
            return THREAD_MX_BEAN.getCurrentThreadCpuTime();
        }
        return 0;
    }

    /**
     * Reads the current thread's allocated byte count through the platform MBean server's
     * Threading MBean, passing the thread id; any exception, or collection being off, yields 0.
     */
    private static long getThreadAllocatedMemory() {
        if (enableMemoryAllocationCollection.value) {
            try {
                long threadId = Thread.currentThread().getId();
                return ((Long) MB_SERVER.invoke(THREAD_MX_BEAN_OBJECT_NAME, GET_THREAD_ALLOCATED_BYTES_METHOD, new Object[]{threadId}, GET_THREAD_ALLOCATED_BYTES_SIGNATURES)).longValue();
            } catch (Exception ignore) {
            }
        }
        return 0;

    }

    /**
     * Pushes a node for record onto this thread's stack: a fresh root when the stack is empty, a
     * child of the top node otherwise, or nothing new when the top node already belongs to this
     * record, as when a stateless action reaches post start after its pre start.
     */
    private static void createDependencyNode(InternalInstrumentationMetricRecord record) {
        ActionDiagnosticDependencyNode current = actionDiagnosticTL.get();
        if (current == null) {
            current = new ActionDiagnosticDependencyNode(record);
        } else if (current.record != record) {
            current = new ActionDiagnosticDependencyNode(record, current);
        }
        actionDiagnosticTL.set(current);
    }

    /**
     * Pops record's node: normally it is the top node, but if another is on top the record's own
     * node is found through recordLookup and the slot resets to its parent, discarding nodes
     * stacked above; a record with no node leaves the stack untouched.
     */
    private static void completeDependencyNode(InternalInstrumentationMetricRecord record) {
        ActionDiagnosticDependencyNode current = actionDiagnosticTL.get();
        if (current != null && current.record != record) {
            current = ActionDiagnosticDependencyNode.recordLookup.get(record);
        }

        if (current != null) {
            if (current.parent != null) {
                actionDiagnosticTL.set(current.parent);
            } else {
                actionDiagnosticTL.remove();
            }
        }
    }
}
