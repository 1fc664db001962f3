/*
 * Checks the per-action counters that InternalInstrumentationMetricCollector and
 * ActionDiagnosticCollector keep around woven calls, and the reads that return them and reset
 * them. Switches are static fields, and restore turns them off and drains the aggregate, so a case
 * never sees counts left by another. Calls go either through WovenCall.around on Shop.order with
 * RecordingAction, or through the update steps on a bare record.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.After;
import org.junit.Test;

import demoactions.RecordingAction;
import demoapp.Shop;
import oracle.apmaas.agent.instrumentation.WovenCall;

/** The instrumentation metrics and action diagnostics kept for each action. */
public class MetricsTest {

    /**
     * JVM descriptor of order(String, int) returning String.
     */
    private static final String ORDER = "(Ljava/lang/String;I)Ljava/lang/String;";
    /**
     * The metric maps key each action's usage by this class name.
     */
    private static final String ACTION = RecordingAction.class.getName();

    @After
    public void restore() {
        InternalInstrumentationMetricCollector.enableInstrumentationMetric = false;
        InternalInstrumentationMetricCollector.actionDiagnosticMode = false;
        InternalInstrumentationMetricCollector.perfSampling = false;
        ActionDiagnosticCollector.detailedOverhead = false;
        ActionDiagnosticCollector.statusOverhead = false;
        // Reading also resets the aggregate, which clears counts left by the case.
        InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset();
    }

    private static void callOrder() throws Throwable {
        WovenCall.around(WovenCall.holder(Shop.class, "order", ORDER, false, ACTION, new Shop(), "apple", 2), "apple x2", null);
    }

    @Test
    public void actionCallsAreCountedAndResetByTheRead() throws Throwable {
        InternalInstrumentationMetricCollector.enableInstrumentationMetric = true;
        callOrder();
        callOrder();

        // Two calls give a count of 2. A second read finds no entry at all, null rather than zero,
        // because the first read reset the map.
        InternalInstrumentationMetric.Usage usage = InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset().map.get(ACTION);
        assertEquals(2L, usage.instrumentationCount.get());
        assertTrue(usage.preProcessTotalTimeNano.get() > 0);
        assertTrue(usage.postProcessMaxTimeNano.get() >= usage.postProcessMinTimeNano.get());
        assertEquals(null, InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset().map.get(ACTION));
    }

    @Test
    public void actionDiagnosticModeCollectsPerAction() throws Throwable {
        InternalInstrumentationMetricCollector.enableInstrumentationMetric = true;
        // In diagnostic mode the counts go to ActionDiagnosticCollector, and the regular aggregate
        // stays empty.
        InternalInstrumentationMetricCollector.actionDiagnosticMode = true;
        ActionDiagnosticCollector.detailedOverhead = true;
        callOrder();

        ActionDiagnosticMetric snapshot = ActionDiagnosticCollector.getActionAggregateMetricAndReset();
        assertEquals(1L, snapshot.map.get(ACTION).instrumentationCount.get());
        assertTrue(snapshot.actionDiagnosticOverhead.get() > 0);
        assertTrue(InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset().map.isEmpty());
    }

    @Test
    public void statusOverheadAddsThePostProcessSpan() throws Exception {
        ActionDiagnosticCollector.statusOverhead = true;
        InternalInstrumentationMetricRecord record = new InternalInstrumentationMetricRecord(MetricsTest.class);
        // The pre-process times are set by hand, so only the post-process span is measured: a 5 ms
        // sleep gives at least 5,000,000 ns of overhead.
        record.preProcessStartTimeNano = 0;
        record.preProcessEndTimeNano = 1;
        ActionDiagnosticCollector.updatePostProcessStart(record);
        Thread.sleep(5);
        ActionDiagnosticCollector.updatePostProcessEnd(record, null);
        ObservationMetricCollector.ActionOverhead overhead = ObservationMetricCollector.getProbeOverheadAndReset().get(MetricsTest.class.getName());
        assertTrue(overhead.value.get() >= 5000000L);
    }

    /**
     * Runs the four update steps in their required order: pre start, pre end, post start, post
     * end.
     */
    private static InternalInstrumentationMetricRecord record() {
        InternalInstrumentationMetricRecord record = new InternalInstrumentationMetricRecord(MetricsTest.class);
        InternalInstrumentationMetricCollector.updatePreProcessStart(record);
        InternalInstrumentationMetricCollector.updatePreProcessEnd(record);
        InternalInstrumentationMetricCollector.updatePostProcessStart(record);
        InternalInstrumentationMetricCollector.updatePostProcessEnd(record, null);
        return record;
    }

    @Test
    public void queuedRecordsKeepTheirOwnTimings() throws Exception {
        // The first record creates the usage entry.
        record();
        InternalInstrumentationMetric.Usage usage = InternalInstrumentationMetricCollector.actionAggregateMetric.map.get(MetricsTest.class.getName());
        // Holding every permit stops direct updates, so the next record is put on the queue.
        usage.semaphore.acquire(InternalInstrumentationMetric.SEMAPHORE_SIZE);
        record();
        assertEquals(1, usage.queue.size());
        usage.semaphore.release(InternalInstrumentationMetric.SEMAPHORE_SIZE);
        // After the permits are released, the wait lets the queued record be applied. A maximum
        // under 50 ms shows it kept its own timings, not the time it spent queued.
        Thread.sleep(50);

        InternalInstrumentationMetric.Usage read = InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset().map.get(MetricsTest.class.getName());
        assertEquals(2L, read.instrumentationCount.get());
        assertTrue(read.postProcessMaxTimeNano.get() < 50000000L);
    }

    @Test
    public void perfSamplingAddsTheSpanOfLiveCalls() throws Exception {
        InternalInstrumentationMetricCollector.perfSampling = true;
        // With wall-clock timing, perfSampling adds the span of a live post-process to agentTime:
        // 5 ms of sleep gives at least 5,000,000 ns.
        InternalInstrumentationMetricCollector.useWallClock = true;
        long before = InternalInstrumentationMetricCollector.agentTime.get();
        InternalInstrumentationMetricRecord record = new InternalInstrumentationMetricRecord(MetricsTest.class);
        InternalInstrumentationMetricCollector.updatePostProcessStart(record);
        Thread.sleep(5);
        InternalInstrumentationMetricCollector.updatePostProcessEnd(record, null);
        assertTrue(InternalInstrumentationMetricCollector.agentTime.get() - before >= 5000000L);
    }

    @Test
    public void mxBeanViewReadsOnThePlatformServer() throws Exception {
        record();
        InternalInstrumentationMetric metric = InternalInstrumentationMetricCollector.getActionAggregateMetricAndReset();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("apmagent.test:type=InternalInstrumentationMetric");
        server.registerMBean(metric, name);
        try {
            // The Map attribute appears as TabularData keyed by class name, and each row's value
            // is a composite holding the usage counters.
            TabularData map = (TabularData) server.getAttribute(name, "Map");
            CompositeData row = map.get(new Object[] {MetricsTest.class.getName()});
            CompositeData usage = (CompositeData) row.get("value");
            assertEquals(1L, usage.get("instrumentationCount"));
            assertFalse(map.isEmpty());
        } finally {
            // Unregistering in finally frees the name even when an assertion fails.
            server.unregisterMBean(name);
        }
    }
}
