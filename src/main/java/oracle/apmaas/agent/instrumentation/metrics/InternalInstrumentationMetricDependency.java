/*
 * Nodes of a tree over metric records: each node links to its parent, holds one record, keeps a
 * child list and a flag saying whether it still accepts children. A static HashMap maps a record
 * to its node. Records have no equals or hashCode of their own, so lookups there match by object
 * identity. The HashMap is unsynchronized, so concurrent callers must coordinate access
 * themselves.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalInstrumentationMetricDependency {
    public static Map<InternalInstrumentationMetricRecord,InternalInstrumentationMetricDependency> recordedDependencies = new HashMap<>();
    private InternalInstrumentationMetricDependency parent;
    private InternalInstrumentationMetricRecord current;
    private List<InternalInstrumentationMetricDependency> children = new ArrayList<>();
    private boolean openForChild = true;

    public InternalInstrumentationMetricDependency getParent() {
        return parent;
    }

    public void setParent(InternalInstrumentationMetricDependency parent) {
        this.parent = parent;
    }

    public InternalInstrumentationMetricRecord getCurrent() {
        return current;
    }

    public void setCurrent(InternalInstrumentationMetricRecord current) {
        this.current = current;
    }

    /**
     * Returns the live list, so callers' additions change this node.
     */
    public List<InternalInstrumentationMetricDependency> getChildren() {
        return children;
    }

    public void setChildren(List<InternalInstrumentationMetricDependency> children) {
        this.children = children;
    }

    public boolean isOpenForChild() {
        return openForChild;
    }

    public void setOpenForChild(boolean openForChild) {
        this.openForChild = openForChild;
    }
}
