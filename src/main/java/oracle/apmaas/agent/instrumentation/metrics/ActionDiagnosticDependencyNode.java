/*
 * Links each instrumentation record to the record that was open on the same thread when it
 * started, forming a parent chain. Constructing a node registers it in recordLookup;
 * ActionDiagnosticCollector later removes it there and adds the node's span into its parent's
 * childrenRecord, which the parent subtracts to get self time.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionDiagnosticDependencyNode {
    /**
     * Concurrent map shared by all threads; an entry lives from node creation until updateUsage
     * removes it.
     */
    public static Map<InternalInstrumentationMetricRecord,ActionDiagnosticDependencyNode> recordLookup = new ConcurrentHashMap<InternalInstrumentationMetricRecord, ActionDiagnosticDependencyNode>();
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
        // Registration happens in the constructor, so a second node for the same record replaces
        // the first in the map.
        recordLookup.put(record,this);
    }

    public static class AggregateChildrenDiagnosticRecord {
        public long totalTimeNano;
        public long totalCpuNano;
        public long totalMemoryDelta;
    }
}
