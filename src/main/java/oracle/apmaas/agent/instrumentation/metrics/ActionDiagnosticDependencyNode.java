package oracle.apmaas.agent.instrumentation.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One open action on a thread's stack, holding running totals charged by its finished children.
 */
public class ActionDiagnosticDependencyNode {
    /**
     * Plain HashMap shared by all threads; an entry lives from node creation until updateUsage
     * removes it.
     */
    public static Map<InternalInstrumentationMetricRecord,ActionDiagnosticDependencyNode> recordLookup = new HashMap<InternalInstrumentationMetricRecord, ActionDiagnosticDependencyNode>();
    public final InternalInstrumentationMetricRecord record;
    public final ActionDiagnosticDependencyNode parent;
    public final AggregateChildrenDiagnosticRecord childrenRecord;

    public List<ActionDiagnosticDependencyNode> children = new ArrayList<ActionDiagnosticDependencyNode>();

    public ActionDiagnosticDependencyNode(InternalInstrumentationMetricRecord record) {
        this(record, null);
    }

    public ActionDiagnosticDependencyNode(InternalInstrumentationMetricRecord record, ActionDiagnosticDependencyNode parent) {
        this.record = record;
        this.parent = parent;
        childrenRecord = new AggregateChildrenDiagnosticRecord();
        recordLookup.put(record,this);
    }

    public static class AggregateChildrenDiagnosticRecord {
        public long totalTimeNano;
        public long totalCpuNano;
        public long totalMemoryDelta;
    }
}
