/*
 * Times each invocation from its start call to the matching end call and writes one line per
 * finished invocation to the operations logger. Propagation contexts, the unserialized propagation
 * info and the transaction name live in thread locals, so each thread sees only the values it set.
 * clearFlowContext drops the four propagation values, and the inbound end drops the transaction
 * name. Entry points are switched on and off through boolean agent properties.
 */
package oracle.apmaas.agent.runtime.handler;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.ErrorContext;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;

/**
 * The runtime's invocation handler. Each finished invocation is recorded in the operations log,
 * which stands in for the report to the monitoring service; the propagation contexts are kept per
 * thread. An entry point is enabled unless oracle.apmaas.agent.entryPoint.NAME.enabled is false.
 */
public class BaseInvocationHandler implements InvocationHandler {

    /**
     * Each ThreadLocal keeps one value per thread; a value left set stays with a pooled thread
     * until it is removed.
     */
    private static final ThreadLocal<String> s_propagationContext = new ThreadLocal<String>();
    private static final ThreadLocal<String> s_propagationContextV1 = new ThreadLocal<String>();
    private static final ThreadLocal<String> s_responsePropagationContext = new ThreadLocal<String>();
    private static final ThreadLocal<PropagationInfo> s_propagationInfo = new ThreadLocal<PropagationInfo>();
    /**
     * Set by setTxName and added to every line logged on the thread, outbound lines included,
     * until handleInboundEnd removes it.
     */
    private static final ThreadLocal<String> s_txName = new ThreadLocal<String>();

    private static void start(InvocationInfo invocation, ProcessingMode mode) {
        invocation.processingMode = mode;
        invocation.startTime = System.currentTimeMillis();
        // start only stamps the invocation; nothing is logged until end.
        invocation.processedStart = true;
    }

    private static void end(InvocationInfo invocation, ProcessingMode mode) {
        // Positive overrides win over the measured times: with startTime 1000 and endTimeOverride
        // 1250 the line says duration=250ms; an override of 0 or less is ignored.
        long end = invocation.endTimeOverride > 0 ? invocation.endTimeOverride : System.currentTimeMillis();
        long start = invocation.startTimeOverride > 0 ? invocation.startTimeOverride : invocation.startTime;
        // The mode's text, upper-cased, leads the line, followed by genre, operation, duration in
        // milliseconds and the fault flag.
        StringBuilder sb = new StringBuilder(mode.toString().toUpperCase())
                .append(" genre=").append(invocation.operationGenre)
                .append(" operation=").append(invocation.operationName)
                .append(" duration=").append(end - start).append("ms")
                .append(" fault=").append(invocation.isFault);
        ErrorContext error = invocation.getErrorContext();
        if (error != null) {
            // When no throwable holder is set, or it returns null, the stored fault type and
            // message are written instead.
            Throwable thrown = error.getFaultThrowable() == null ? null : error.getFaultThrowable().get();
            sb.append(" error=").append(thrown != null ? thrown.toString() : error.getFaultType() + ": " + error.getFaultMessage());
        }
        String txName = s_txName.get();
        if (txName != null) {
            sb.append(" transaction=").append(txName);
        }
        // The logger is fetched on every call rather than cached.
        operations().info(sb.toString());
    }

    private static Logger operations() {
        return Trace.getOperationsLogger();
    }

    public void handleInboundStart(InvocationInfo invocation) {
        start(invocation, ProcessingMode.Inbound);
    }

    public void handleInboundEnd(InvocationInfo invocation) {
        end(invocation, ProcessingMode.Inbound);
        // Removed only after the line is written, so the inbound line itself still shows the
        // transaction name.
        s_txName.remove();
    }

    public void handleOutboundStart(InvocationInfo invocation) {
        start(invocation, ProcessingMode.Outbound);
    }

    public void handleOutboundEnd(InvocationInfo invocation) {
        end(invocation, ProcessingMode.Outbound);
    }

    public void setPropagationContext(String propagationContext) {
        s_propagationContext.set(propagationContext);
    }

    public String getPropagationContext() {
        return s_propagationContext.get();
    }

    public void setPropagationContextV1(String propagationContext) {
        s_propagationContextV1.set(propagationContext);
    }

    public String getPropagationContextV1() {
        return s_propagationContextV1.get();
    }

    public void setResponsePropagationContext(String propagationContext) {
        s_responsePropagationContext.set(propagationContext);
    }

    public String getResponsePropagationContext() {
        return s_responsePropagationContext.get();
    }

    /** A null entry point (an action that starts no flow) is always enabled. */
    public boolean isEntryPointEnabled(EntryPoint ep) {
        // For EntryPoint.CUSTOM the key ends in entryPoint.CUSTOM.enabled; a missing property
        // counts as true.
        return ep == null || GlobalDefinitions.getBoolean(GlobalDefinitions.APM_AGENT_PREFIX + "entryPoint." + ep.name() + ".enabled", true);
    }

    public String getCurrentOperationId(InvocationInfo outboundInvocation) {
        // Null when there is no invocation or no id; otherwise the String.valueOf text of the id.
        return outboundInvocation == null || outboundInvocation.operationId == null ? null : String.valueOf(outboundInvocation.operationId);
    }

    public void setPropagationContext(PropagationInfo ctx) {
        s_propagationInfo.set(ctx);
    }

    public PropagationInfo getUnserializedPropagationContext() {
        return s_propagationInfo.get();
    }

    public void writeFlowContext(InvocationInfo outboundInvInfo) {
    }

    public void refreshFlowContext(InvocationInfo outboundInvInfo) {
    }

    /** No request type is kept, so there is nothing to add to the inbound invocation. */
    public InvocationInfo readFlowContext(InvocationInfo inboundInvInfo) {
        return inboundInvInfo;
    }

    /**
     * The transaction name is not cleared here; handleInboundEnd does that.
     */
    public void clearFlowContext(InvocationInfo inInvInfo) {
        s_propagationContext.remove();
        s_propagationContextV1.remove();
        s_responsePropagationContext.remove();
        s_propagationInfo.remove();
    }

    public boolean needsDiscovery(Object instance) {
        return false;
    }

    public void resetOperationId(InvocationInfo invInfo, Object oldOperationId, Object newOperationId) {
        if (invInfo != null) {
            // The old id is not compared; the new one is set whatever the current value is.
            invInfo.operationId = newOperationId;
        }
    }

    public boolean setTxName(String transName) {
        // A null name stores null, which end treats as no transaction; the result is true in every
        // case.
        s_txName.set(transName);
        return true;
    }

    public boolean recordError(String name, Throwable t) {
        // Logged directly rather than through end, so no timing or transaction name is added; a
        // null throwable prints as "null".
        operations().info("ERROR operation=" + name + " error=" + t);
        return true;
    }
}
