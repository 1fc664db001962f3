/*
 * Measures wall time, thread CPU time and bytes allocated by the thread around the pre-process and
 * post-process phases of each instrumentation action, and adds them up per action name in a shared
 * map of Usage counters. A caller calls the four update methods in order, start and end of
 * pre-process and then start and end of post-process, on one record from one thread. The last call
 * passes the record to updateUsage, which applies it under one semaphore permit or queues it when
 * no permit is free. getAggregateMetricAndReset replays those queues, takes every permit to copy
 * and reset the counters into a snapshot, and drops idle entries. In performance test mode a
 * per-thread tree of nested actions is also kept, so that the instrumented code's own cost, less
 * the overhead of nested actions, is recorded as process metrics.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;

/**
 * Collects time, CPU and memory measurements of instrumentation actions.
 */
public class InternalInstrumentationMetricCollector {
  private static final Logger LOGGER = Logger
      .getLogger(InternalInstrumentationMetricCollector.class.getCanonicalName());

  public static boolean enableInstrumentationMetric = false;
  /**
   * When true, getAggregateMetricAndReset removes a Usage entry whose count is zero and whose
   * permits are all free when the snapshot is taken; the next record for that name creates a new
   * entry.
   */
  public static boolean enableAutomaticCleanup = true;

  /**
   * Holds the calling thread's tree of nested action records, used only in performance test mode.
   * preProcessMetricsDependency sets it, and updateUsage removes it once the root record finishes
   * with no node left open for children.
   */
  public static ThreadLocal<InternalInstrumentationMetricDependency> metricDependency = new ThreadLocal<InternalInstrumentationMetricDependency>();

  /**
   * Read once at class load from GlobalDefinitions, with a default of false. It turns on
   * dependency tracking and the process counters in both updateUsage and the snapshot.
   */
  public static boolean performanceTestMode = GlobalDefinitions.getBoolean("performance.test.mode", false);

  /**
   * When true, each of the four update methods hands the record to ActionDiagnosticCollector and
   * returns, skipping the normal stamps and aggregation.
   */
  public static boolean actionDiagnosticMode = false;

  /**
   * Chooses System.nanoTime instead of thread CPU time for the agentTime sample. It is volatile so
   * that a switch made on one thread is seen by instrumented threads.
   */
  public static volatile boolean useWallClock = false;
  /**
   * When true, both end methods add the length of the phase that just ended to agentTime.
   */
  public static volatile boolean perfSampling = false;

  /**
   * Total across all threads of time spent in the pre and post phases while perfSampling is on, in
   * nanoseconds of whichever clock useWallClock selects.
   */
  public static AtomicLong agentTime = new AtomicLong(0);

  /**
   * Stamps the pre-process start readings, and a null record is ignored unless diagnostic mode
   * takes it first. CPU time and allocated bytes are per-thread readings, so the matching end
   * calls must run on the same thread for the deltas to mean anything.
   */
  public static void updatePreProcessStart(InternalInstrumentationMetricRecord metric) {
    if (actionDiagnosticMode) {
      ActionDiagnosticCollector.updatePreProcessStart(metric);
      return;
    }
    if (metric == null)
      return;
    metric.preProcessStartTimeNano = System.nanoTime();
    metric.preProcessStartCpuNano = THREAD_MX_BEAN.getCurrentThreadCpuTime();
    metric.preProcessStartMemory = getThreadAllocatedMemory();
    // Registering the record before the action body runs lets actions started inside that body
    // attach as its children.
    if (performanceTestMode)
      preProcessMetricsDependency(metric);
  }

  /**
   * Ends the pre-process phase. The agentTime sample is taken before the diagnostic branch, so it
   * counts in both modes and needs the start stamp from updatePreProcessStart. For example, a
   * start at 1,000 ns and a wall-clock reading of 1,600 ns add 600.
   */
  public static void updatePreProcessEnd(InternalInstrumentationMetricRecord metric) {
    if (perfSampling) {
      if (useWallClock) {
        agentTime.getAndAdd(System.nanoTime() - metric.preProcessStartTimeNano);
      } else {
        agentTime.getAndAdd(THREAD_MX_BEAN.getCurrentThreadCpuTime() - metric.preProcessStartCpuNano);
      }
    }
    if (actionDiagnosticMode) {
      ActionDiagnosticCollector.updatePreProcessEnd(metric);
      return;
    }
    if (metric == null) {
      return;
    }
    metric.preProcessEndTimeNano = System.nanoTime();
    metric.preProcessEndCpuNano = THREAD_MX_BEAN.getCurrentThreadCpuTime();
    metric.preProcessEndMemory = getThreadAllocatedMemory();
  }

  /**
   * Stamps the post-process start. The gap between the pre-process end and this point is the
   * instrumented code's own run, which calculateProcess uses later.
   */
  public static void updatePostProcessStart(InternalInstrumentationMetricRecord metric) {
    if (actionDiagnosticMode) {
      ActionDiagnosticCollector.updatePostProcessStart(metric);
      return;
    }
    if (metric == null) {
      return;
    }
    metric.postProcessStartTimeNano = System.nanoTime();
    metric.postProcessStartCpuNano = THREAD_MX_BEAN.getCurrentThreadCpuTime();
    metric.postProcessStartMemory = getThreadAllocatedMemory();
    // In performance test mode, a record whose actionClass is a subtype of APMStatelessAction is
    // registered in the thread's tree again at this point, so actionClass must be non-null in this
    // mode.
    if (performanceTestMode && APMStatelessAction.class.isAssignableFrom(metric.actionClass)) {
      preProcessMetricsDependency(metric);
    }
  }

  public static void updatePostProcessEnd(InternalInstrumentationMetricRecord metric) {
    // The null context matters only on the diagnostic path, where it is passed on to
    // ActionDiagnosticCollector.
    updatePostProcessEnd(metric, null);
  }

  public static void updatePostProcessEnd(InternalInstrumentationMetricRecord metric, Object actionStateContext) {
    // Adds the post-process span of this live call; queued records are replayed straight into
    // updateUsage, so they do not add to agentTime again. The sample is taken before the null
    // check, so perfSampling requires a non-null metric here.
    if (perfSampling) {
      if (useWallClock) {
        agentTime.getAndAdd(System.nanoTime() - metric.postProcessStartTimeNano);
      } else {
        agentTime.getAndAdd(THREAD_MX_BEAN.getCurrentThreadCpuTime() - metric.postProcessStartCpuNano);
      }
    }
    if (actionDiagnosticMode) {
      ActionDiagnosticCollector.updatePostProcessEnd(metric, actionStateContext);
      return;
    }
    if (metric == null) {
      return;
    }
    // The end stamps are taken after the perfSampling read, so the time spent adding to agentTime
    // is not part of the recorded post-process delta.
    metric.postProcessEndTimeNano = System.nanoTime();
    metric.postProcessEndCpuNano = THREAD_MX_BEAN.getCurrentThreadCpuTime();
    metric.postProcessEndMemory = getThreadAllocatedMemory();
    // if metric name not defined, do not record any measurement
    if (metric.actionName == null) {
      return;
    }

    // update aggregated measurement
    updateUsage(actionAggregateMetric.map, metric.actionName, metric);
  }

  /**
   * Adds one finished record to the Usage for key and creates the entry on first use. The Usage
   * semaphore keeps writers apart from the snapshot: a writer holds one permit while it adds, and
   * getAggregateMetricAndReset takes all SEMAPHORE_SIZE permits to copy and reset. When no permit
   * is free, the record is queued rather than blocking the instrumented thread.
   */
  private static void updateUsage(ConcurrentMap<String, InternalInstrumentationMetric.Usage> map, String key,
      InternalInstrumentationMetricRecord metric) {
    InternalInstrumentationMetric.Usage usage = map.get(key);

    if (usage == null) {
      // putIfAbsent returns the Usage that another thread stored first, or null when this one was
      // stored, in which case it is read back, so concurrent first records share one Usage.
      usage = map.putIfAbsent(key, new InternalInstrumentationMetric.Usage(metric.actionName));
      if (usage == null) {
        usage = map.get(key);
      }
    }

    if (usage.semaphore.tryAcquire()) {
      try {
        usage.instrumentationCount.incrementAndGet();
        long timeNano, cpuNano, memoryDelta;
        // Each delta is taken from the record's own stamps. For example, a start of 1,000 ns and
        // an end of 1,600 ns add 600 to the total, and the count grows by one per applied record.
        usage.preProcessTotalTimeNano.addAndGet(timeNano = metric.preProcessEndTimeNano
            - metric.preProcessStartTimeNano);
        usage.preProcessTotalCpuNano.addAndGet(cpuNano = metric.preProcessEndCpuNano - metric.preProcessStartCpuNano);
        usage.preProcessTotalMemoryDelta.addAndGet(memoryDelta = metric.preProcessEndMemory
            - metric.preProcessStartMemory);
        // Minimum counters hold -1 after a reset to mean no sample yet, so the first sample always
        // replaces it. For example, min -1 and a 600 ns sample set 600, and a later 450 sets 450.
        // compareAndSet writes only if no other thread changed the value since it was read.
        if (timeNano < usage.preProcessMinTimeNano.get() || usage.preProcessMinTimeNano.get() == -1)
          usage.preProcessMinTimeNano.compareAndSet(usage.preProcessMinTimeNano.get(), timeNano);
        // Maximum counters reset to 0, so only positive samples raise them.
        if (timeNano > usage.preProcessMaxTimeNano.get())
          usage.preProcessMaxTimeNano.compareAndSet(usage.preProcessMaxTimeNano.get(), timeNano);
        if (cpuNano < usage.preProcessMinCpuNano.get() || usage.preProcessMinCpuNano.get() == -1)
          usage.preProcessMinCpuNano.compareAndSet(usage.preProcessMinCpuNano.get(), cpuNano);
        if (cpuNano > usage.preProcessMaxCpuNano.get())
          usage.preProcessMaxCpuNano.compareAndSet(usage.preProcessMaxCpuNano.get(), cpuNano);
        if (memoryDelta < usage.preProcessMinMemoryDelta.get() || usage.preProcessMinMemoryDelta.get() == -1)
          usage.preProcessMinMemoryDelta.compareAndSet(usage.preProcessMinMemoryDelta.get(), memoryDelta);
        if (memoryDelta > usage.preProcessMaxMemoryDelta.get())
          usage.preProcessMaxMemoryDelta.compareAndSet(usage.preProcessMaxMemoryDelta.get(), memoryDelta);

        // The same three variables are reused for the post-process deltas, after the pre-process
        // values have already been added.
        usage.postProcessTotalTimeNano.addAndGet(timeNano = metric.postProcessEndTimeNano
            - metric.postProcessStartTimeNano);
        usage.postProcessTotalCpuNano.addAndGet(cpuNano = metric.postProcessEndCpuNano
            - metric.postProcessStartCpuNano);
        usage.postProcessTotalMemoryDelta.addAndGet(memoryDelta = metric.postProcessEndMemory
            - metric.postProcessStartMemory);
        if (timeNano < usage.postProcessMinTimeNano.get() || usage.postProcessMinTimeNano.get() == -1)
          usage.postProcessMinTimeNano.compareAndSet(usage.postProcessMinTimeNano.get(), timeNano);
        if (timeNano > usage.postProcessMaxTimeNano.get())
          usage.postProcessMaxTimeNano.compareAndSet(usage.postProcessMaxTimeNano.get(), timeNano);
        if (cpuNano < usage.postProcessMinCpuNano.get() || usage.postProcessMinCpuNano.get() == -1)
          usage.postProcessMinCpuNano.compareAndSet(usage.postProcessMinCpuNano.get(), cpuNano);
        if (cpuNano > usage.postProcessMaxCpuNano.get())
          usage.postProcessMaxCpuNano.compareAndSet(usage.postProcessMaxCpuNano.get(), cpuNano);
        if (memoryDelta < usage.postProcessMinMemoryDelta.get() || usage.postProcessMinMemoryDelta.get() == -1)
          usage.postProcessMinMemoryDelta.compareAndSet(usage.postProcessMinMemoryDelta.get(), memoryDelta);
        if (memoryDelta > usage.postProcessMaxMemoryDelta.get())
          usage.postProcessMaxMemoryDelta.compareAndSet(usage.postProcessMaxMemoryDelta.get(), memoryDelta);
        // update dependency tree and agent calculation time
        if (performanceTestMode) {
          // Finds this record's tree in the thread's open tree, or else in recordedDependencies,
          // where a queued record left it; removing the mapping keeps that map from growing.
          InternalInstrumentationMetricDependency dependencyRoot = metricDependency.get();
          if (dependencyRoot == null) {
            dependencyRoot = InternalInstrumentationMetricDependency.recordedDependencies.remove(metric);
          } else {
            // The thread's tree is dropped only when the record is the root and no node is still
            // open for children, so the next action on the thread starts a new tree.
            InternalInstrumentationMetricDependency dependencyNode = getDependencyNode(dependencyRoot, metric);
            InternalInstrumentationMetricDependency openForChildNode = getOpenForChildNode(dependencyNode);

            // we close the dependency when all case of children are closed
            if (dependencyNode == dependencyRoot && openForChildNode == null)
              metricDependency.remove();
          }
          if (dependencyRoot != null) {
            // Process metrics are the instrumented code's own span less the pre and post overhead
            // of the actions nested under this record.
            Map<String, Long> process = calculateProcess(dependencyRoot, metric);
            usage.processTotalTimeNano.addAndGet(timeNano = process.get(InternalInstrumentationMetricCollector.PROCESS_TIME_NANO_KEY));
            usage.processTotalCpuNano.addAndGet(cpuNano = process.get(InternalInstrumentationMetricCollector.PROCESS_CPU_NANO_KEY));
            usage.processTotalMemoryDelta.addAndGet(memoryDelta = process.get(InternalInstrumentationMetricCollector.PROCESS_MEMORY_DELTA_KEY));
            if (timeNano < usage.processMinTimeNano.get() || usage.processMinTimeNano.get() == -1)
              usage.processMinTimeNano.compareAndSet(usage.processMinTimeNano.get(), timeNano);
            if (timeNano > usage.processMaxTimeNano.get())
              usage.processMaxTimeNano.compareAndSet(usage.processMaxTimeNano.get(), timeNano);
            if (cpuNano < usage.processMinCpuNano.get() || usage.processMinCpuNano.get() == -1)
              usage.processMinCpuNano.compareAndSet(usage.processMinCpuNano.get(), cpuNano);
            if (cpuNano > usage.processMaxCpuNano.get())
              usage.processMaxCpuNano.compareAndSet(usage.processMaxCpuNano.get(), cpuNano);
            if (memoryDelta < usage.processMinMemoryDelta.get() || usage.processMinMemoryDelta.get() == -1)
              usage.processMinMemoryDelta.compareAndSet(usage.processMinMemoryDelta.get(), memoryDelta);
            if (memoryDelta > usage.processMaxMemoryDelta.get())
              usage.processMaxMemoryDelta.compareAndSet(usage.processMaxMemoryDelta.get(), memoryDelta);
            // Closes the deepest node still open for children, so later actions attach higher up
            // the tree.
            postProcessMetricDependency(metric, false);
          }
        }
      } finally {
        usage.semaphore.release();
      }
    } else {
      // When no permit is free, as while a snapshot holds them all, the record is parked here and
      // replayed by getAggregateMetricAndReset.
      usage.queue.add(metric);
      if (performanceTestMode)
        postProcessMetricDependency(metric, true);
    }
  }

  /**
   * the global/singleton instance of action aggregated metrics
   */
  static InternalInstrumentationMetric actionAggregateMetric = new InternalInstrumentationMetric();

  /**
   * Get the aggregated metrics for all action since the last collection and then reset all the measure for next collection.
   * @return the result of aggregated metrics
   */
  static public InternalInstrumentationMetric getActionAggregateMetricAndReset() {
    return getAggregateMetricAndReset(actionAggregateMetric);
  }

  /**
   * Returns a new InternalInstrumentationMetric holding, per action name, the counters gathered
   * since the last call, and resets the live counters. Entries are walked over an array copy of
   * the entry set, so removing entries inside the loop is allowed. Each entry passes through four
   * steps: replay queued records, drop the entry if idle, copy and reset under all permits, then
   * replay records queued during the copy.
   */
  static public InternalInstrumentationMetric getAggregateMetricAndReset(InternalInstrumentationMetric aggregateMetric) {
    InternalInstrumentationMetric snapshot = new InternalInstrumentationMetric();
    for (Object obj : aggregateMetric.map.entrySet().toArray()) {
      @SuppressWarnings("unchecked")
      Map.Entry<String, InternalInstrumentationMetric.Usage> entry = (Map.Entry<String, InternalInstrumentationMetric.Usage>) obj;
      String name = entry.getKey();
      InternalInstrumentationMetric.Usage aggUsage = entry.getValue();
      // empty queue.
      InternalInstrumentationMetricRecord record;
      // Queued records are folded in before the snapshot so they count in this period; they
      // already hold their own timings.
      if (!aggUsage.queue.isEmpty()) {
        while ((record = aggUsage.queue.poll()) != null) {
          updateUsage(aggregateMetric.map, record.actionName, record);
        }
      }

      // Free the entry when nothing was recorded and no permit is in use.
      // If metric record come back later, then it will be recreated.
      if (enableAutomaticCleanup && aggUsage.instrumentationCount.get() == 0 &&
          aggUsage.semaphore.availablePermits() == InternalInstrumentationMetric.SEMAPHORE_SIZE) {
        aggregateMetric.map.remove(entry.getKey());
      } else {
        boolean semaphoreAcquired = false;
        try {
          // Waits up to one second for every permit, so that no writer is partway through its
          // updates while the counters are copied; writers that arrive while the permits are held
          // queue their records.
          semaphoreAcquired = entry.getValue().semaphore
              .tryAcquire(InternalInstrumentationMetric.SEMAPHORE_SIZE, 1000, TimeUnit.MILLISECONDS);
          // The copy runs whether or not the permits were obtained; only the release in finally
          // depends on semaphoreAcquired.
          InternalInstrumentationMetric.Usage usageSnapshot = new InternalInstrumentationMetric.Usage(aggUsage.actionName);

          // Take current measurement of the usage and reset to zero.
          // Note that this is not a strict measure as some record like count
          // may be updated in between.
          usageSnapshot.instrumentationCount.set(aggUsage.instrumentationCount.getAndSet(0));
          // Each counter is read and reset in one getAndSet: minimums go back to -1, and maximums
          // and totals go back to 0, the starting state updateUsage expects.
          usageSnapshot.preProcessMinTimeNano.set(aggUsage.preProcessMinTimeNano.getAndSet(-1));
          usageSnapshot.preProcessMaxTimeNano.set(aggUsage.preProcessMaxTimeNano.getAndSet(0));
          usageSnapshot.preProcessTotalTimeNano.set(aggUsage.preProcessTotalTimeNano.getAndSet(0));
          usageSnapshot.preProcessMinCpuNano.set(aggUsage.preProcessMinCpuNano.getAndSet(-1));
          usageSnapshot.preProcessMaxCpuNano.set(aggUsage.preProcessMaxCpuNano.getAndSet(0));
          usageSnapshot.preProcessTotalCpuNano.set(aggUsage.preProcessTotalCpuNano.getAndSet(0));
          usageSnapshot.preProcessMinMemoryDelta.set(aggUsage.preProcessMinMemoryDelta.getAndSet(-1));
          usageSnapshot.preProcessMaxMemoryDelta.set(aggUsage.preProcessMaxMemoryDelta.getAndSet(0));
          usageSnapshot.preProcessTotalMemoryDelta.set(aggUsage.preProcessTotalMemoryDelta.getAndSet(0));
          usageSnapshot.postProcessMinTimeNano.set(aggUsage.postProcessMinTimeNano.getAndSet(-1));
          usageSnapshot.postProcessMaxTimeNano.set(aggUsage.postProcessMaxTimeNano.getAndSet(0));
          usageSnapshot.postProcessTotalTimeNano.set(aggUsage.postProcessTotalTimeNano.getAndSet(0));
          usageSnapshot.postProcessMinCpuNano.set(aggUsage.postProcessMinCpuNano.getAndSet(-1));
          usageSnapshot.postProcessMaxCpuNano.set(aggUsage.postProcessMaxCpuNano.getAndSet(0));
          usageSnapshot.postProcessTotalCpuNano.set(aggUsage.postProcessTotalCpuNano.getAndSet(0));
          usageSnapshot.postProcessMinMemoryDelta.set(aggUsage.postProcessMinMemoryDelta.getAndSet(-1));
          usageSnapshot.postProcessMaxMemoryDelta.set(aggUsage.postProcessMaxMemoryDelta.getAndSet(0));
          usageSnapshot.postProcessTotalMemoryDelta.set(aggUsage.postProcessTotalMemoryDelta.getAndSet(0));
          // The snapshot entry is stored before the process counters are copied, and those
          // counters are then set on the same stored object.
          snapshot.map.put(name, usageSnapshot);
          if (performanceTestMode) {
            usageSnapshot.processMinTimeNano.set(aggUsage.processMinTimeNano.getAndSet(-1));
            usageSnapshot.processMaxTimeNano.set(aggUsage.processMaxTimeNano.getAndSet(0));
            usageSnapshot.processTotalTimeNano.set(aggUsage.processTotalTimeNano.getAndSet(0));
            usageSnapshot.processMinCpuNano.set(aggUsage.processMinCpuNano.getAndSet(-1));
            usageSnapshot.processMaxCpuNano.set(aggUsage.processMaxCpuNano.getAndSet(0));
            usageSnapshot.processTotalCpuNano.set(aggUsage.processTotalCpuNano.getAndSet(0));
            usageSnapshot.processMinMemoryDelta.set(aggUsage.processMinMemoryDelta.getAndSet(-1));
            usageSnapshot.processMaxMemoryDelta.set(aggUsage.processMaxMemoryDelta.getAndSet(0));
            usageSnapshot.processTotalMemoryDelta.set(aggUsage.processTotalMemoryDelta.getAndSet(0));
          }
        } catch (Exception e) {
          // A failure, including an interrupted wait, is logged at FINEST; if it happens before
          // the put, this name is missing from the snapshot.
          Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.FINEST,
              "Cannot collect internal metrics [lastProcessingName=" + name + "]", e);
        } finally {
          if (semaphoreAcquired) {
            // Permits are returned only when all of them were taken, so the count never rises
            // above SEMAPHORE_SIZE.
            aggUsage.semaphore.release(InternalInstrumentationMetric.SEMAPHORE_SIZE);
          } else {
            Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.FINEST,
                "Cannot acquire enough permit [name=" + name + "][needed = " + InternalInstrumentationMetric.SEMAPHORE_SIZE
                    + "][available = " + aggUsage.semaphore.availablePermits() + "]");
          }
        }

        // Records queued while the permits were held are applied now, so they count toward the
        // next snapshot instead of this one.
        while ((record = aggUsage.queue.poll()) != null) {
          updateUsage(aggregateMetric.map, record.actionName, record);
        }
      }
    }
    return snapshot;
  }

  private final static MBeanServer MB_SERVER = ManagementFactory.getPlatformMBeanServer();
  private final static ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
  /**
   * The allocated-bytes reading calls getThreadAllocatedBytes(long) on the thread MXBean through
   * the platform MBean server, by name and by signature.
   */
  private final static String[] GET_THREAD_ALLOCATED_BYTES_SIGNATURES = new String[] { long.class.getName() };
  private final static String GET_THREAD_ALLOCATED_BYTES_METHOD = "getThreadAllocatedBytes";
  private final static ObjectName THREAD_MX_BEAN_OBJECT_NAME;

  static {
    // If the ObjectName cannot be built it stays null and a warning is logged; every later invoke
    // then throws and getThreadAllocatedMemory returns 0.
    ObjectName objName = null;
    try {
      objName = new ObjectName(ManagementFactory.THREAD_MXBEAN_NAME);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING,
          " Exception while creating instance of management factory " + e.toString(), e);
    }
    THREAD_MX_BEAN_OBJECT_NAME = objName;
  }

  /**
   * Returns the bytes allocated so far by the calling thread, or 0 on any failure; with 0 at both
   * ends, a memory delta is 0.
   */
  private static long getThreadAllocatedMemory() {
    try {
      long threadId = Thread.currentThread().getId();
      // The thread id is boxed into the argument array, and the signature names the primitive long
      // type so the matching operation is chosen.
      return (Long) MB_SERVER.invoke(THREAD_MX_BEAN_OBJECT_NAME, GET_THREAD_ALLOCATED_BYTES_METHOD,
          new Object[] { threadId }, GET_THREAD_ALLOCATED_BYTES_SIGNATURES);
    } catch (Exception ignore) {
      return 0;
    }
  }

  /**
   * Adds the record to the calling thread's tree. If there is no tree, or no node in it is still
   * open for children, a new tree rooted at this record replaces it. Otherwise the record becomes
   * a child of the deepest open node. For example, with root A and its child B both open, a record
   * C started next is attached under B.
   */
  private static void preProcessMetricsDependency(InternalInstrumentationMetricRecord metric) {
    InternalInstrumentationMetricDependency dependencyRoot = metricDependency.get();
    InternalInstrumentationMetricDependency openForChildNode = getOpenForChildNode(dependencyRoot);
    if (dependencyRoot == null || openForChildNode == null) {
      dependencyRoot = new InternalInstrumentationMetricDependency();
      dependencyRoot.setCurrent(metric);
      metricDependency.set(dependencyRoot);
    }
    if (openForChildNode == null) {
      openForChildNode = getOpenForChildNode(dependencyRoot);
    }
    // The identity check stops a record that has just become root from also being added as its own
    // child.
    if (dependencyRoot.getCurrent() != metric) {
      InternalInstrumentationMetricDependency dependencyNode = new InternalInstrumentationMetricDependency();
      dependencyNode.setCurrent(metric);
      dependencyNode.setParent(openForChildNode);
      openForChildNode.getChildren().add(dependencyNode);
    }
  }

  /**
   * Closes the deepest node still open for children, which is the node of the record now finishing
   * when its nested actions are already closed. With recordRoot true, on the queued path, it also
   * maps the record to the tree. Without a tree, only an INFO message is logged.
   */
  private static void postProcessMetricDependency(InternalInstrumentationMetricRecord metric, boolean recordRoot) {
    InternalInstrumentationMetricDependency dependencyRoot = metricDependency.get();
    String actionName = metric.actionName;
    if (dependencyRoot != null) {
      InternalInstrumentationMetricDependency openForChildNode = getOpenForChildNode(dependencyRoot);
      if (openForChildNode != null) {
        openForChildNode.setOpenForChild(false);
      } else {
        Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.INFO,
            "All node have been close for child when post process " + actionName);
      }
      if (recordRoot) {
        InternalInstrumentationMetricDependency.recordedDependencies.put(metric, dependencyRoot);
      }
    } else {
      Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.INFO,
          "Cannot get dependency root when post process " + actionName);
    }
  }

  /**
   * Keys of the three-value maps built by buildProcessMap and read by calculateProcess and
   * updateUsage.
   */
  private static String PROCESS_TIME_NANO_KEY = "processTimeNano";
  private static String PROCESS_CPU_NANO_KEY = "processCpuNano";
  private static String PROCESS_MEMORY_DELTA_KEY = "processMemoryDelta";

  /**
   * Computes a record's own cost as the span from pre-process end to post-process start, less the
   * pre and post phases of every action below its node. For example, a pre end at 2,000 ns and a
   * post start at 12,000 ns give 10,000, and one child whose phases took 500 and 700 ns leaves
   * 8,800. Without a node, nothing is subtracted.
   */
  private static Map<String, Long> calculateProcess(InternalInstrumentationMetricDependency dependencyRoot,
      InternalInstrumentationMetricRecord metric) {
    AtomicLong processTimeNano = new AtomicLong(0);
    processTimeNano.addAndGet(metric.postProcessStartTimeNano - metric.preProcessEndTimeNano);
    AtomicLong processCpuNano = new AtomicLong(0);
    processCpuNano.addAndGet(metric.postProcessStartCpuNano - metric.preProcessEndCpuNano);
    AtomicLong processMemoryDelta = new AtomicLong(0);
    processMemoryDelta.addAndGet(metric.postProcessStartMemory - metric.preProcessEndMemory);
    InternalInstrumentationMetricDependency dependencyNode = getDependencyNode(dependencyRoot, metric);
    if (dependencyNode != null) {
      Map<String, Long> summaryPrePostProcess = summaryPrePostProcess(dependencyNode);
      processTimeNano.addAndGet(-summaryPrePostProcess.get(PROCESS_TIME_NANO_KEY));
      processCpuNano.addAndGet(-summaryPrePostProcess.get(PROCESS_CPU_NANO_KEY));
      processMemoryDelta.addAndGet(-summaryPrePostProcess.get(PROCESS_MEMORY_DELTA_KEY));
    }
    return buildProcessMap(processTimeNano.get(), processCpuNano.get(), processMemoryDelta.get());
  }

  /**
   * Searches depth first, by identity, for the node whose current record is metric, and returns
   * the first match, or null when the tree is null or has no such node.
   */
  private static InternalInstrumentationMetricDependency getDependencyNode(
      InternalInstrumentationMetricDependency dependencyNode, InternalInstrumentationMetricRecord metric) {
    if (dependencyNode == null)
      return null;
    InternalInstrumentationMetricDependency node = null;
    if (dependencyNode.getCurrent() != metric) {
      for (InternalInstrumentationMetricDependency child : dependencyNode.getChildren()) {
        InternalInstrumentationMetricDependency nodeFromChild = getDependencyNode(child, metric);
        if (nodeFromChild != null) {
          node = nodeFromChild;
          break;
        }
      }
    } else {
      node = dependencyNode;
    }
    return node;
  }

  /**
   * Sums the pre and post phase deltas of all descendants of the node, recursing into each child,
   * without the node's own phases; a node with no children yields zeros.
   */
  private static Map<String, Long> summaryPrePostProcess(InternalInstrumentationMetricDependency dependencyNode) {
    Long processTimeNano = 0L;
    Long processCpuNano = 0L;
    Long processMemoryDelta = 0L;
    for (InternalInstrumentationMetricDependency child : dependencyNode.getChildren()) {
      InternalInstrumentationMetricRecord metric = child.getCurrent();
      processTimeNano += metric.preProcessEndTimeNano - metric.preProcessStartTimeNano;
      processTimeNano += metric.postProcessEndTimeNano - metric.postProcessStartTimeNano;
      processCpuNano += metric.preProcessEndCpuNano - metric.preProcessStartCpuNano;
      processCpuNano += metric.postProcessEndCpuNano - metric.postProcessStartCpuNano;
      processMemoryDelta += metric.preProcessEndMemory - metric.preProcessStartMemory;
      processMemoryDelta += metric.postProcessEndMemory - metric.postProcessStartMemory;
      Map<String, Long> processFromChild = summaryPrePostProcess(child);
      processTimeNano += processFromChild.get(PROCESS_TIME_NANO_KEY);
      processCpuNano += processFromChild.get(PROCESS_CPU_NANO_KEY);
      processMemoryDelta += processFromChild.get(PROCESS_MEMORY_DELTA_KEY);
    }
    return buildProcessMap(processTimeNano, processCpuNano, processMemoryDelta);
  }

  /**
   * Packs the three values under the PROCESS keys so they can be returned together.
   */
  private static Map<String, Long> buildProcessMap(Long timeNano, Long cpuNano, Long memoryDelta) {
    Map<String, Long> processNano = new HashMap<String, Long>();
    processNano.put(PROCESS_TIME_NANO_KEY, timeNano);
    processNano.put(PROCESS_CPU_NANO_KEY, cpuNano);
    processNano.put(PROCESS_MEMORY_DELTA_KEY, memoryDelta);
    return processNano;
  }

  /**
   * Returns the deepest node open for children, checking children depth first in list order before
   * the node itself, or null if none is open or the tree is null. For example, an open root with
   * an open child B returns B; if B is closed and the root is open, the root is returned.
   */
  private static InternalInstrumentationMetricDependency getOpenForChildNode(
      InternalInstrumentationMetricDependency dependencyRoot) {
    if (dependencyRoot == null)
      return null;
    InternalInstrumentationMetricDependency result = null;
    for (InternalInstrumentationMetricDependency child : dependencyRoot.getChildren()) {
      result = getOpenForChildNode(child);
      if (result != null) {
        break;
      }
    }
    if (result == null && dependencyRoot.isOpenForChild()) {
      result = dependencyRoot;
    }
    return result;
  }
}
