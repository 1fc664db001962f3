/*
 * Wraps each selected method in a handler invocation, starting it before the method and ending it
 * afterwards, and carries the invocation between the two calls in the action state.
 */
package oracle.apmaas.agent.probe.custom.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * The default action of custom pointcuts: records each call of the selected method as an inbound
 * invocation named class.method, with the call's fault when the method threw.
 */
public class CustomAction extends APMAroundAction {

    /**
     * Looked up once when the class initializes and shared by every call of every instance.
     */
    private static final InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler();

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        InvocationInfo invocation = new InvocationInfo(OperationGenre.CUSTOM);
        // For Shop's order method this gives demoapp.Shop.order.
        invocation.operationName = holder.jp.getClassName() + "." + holder.jp.getMethodName();
        HANDLER.handleInboundStart(invocation);
        // postProcess reads the invocation back from here; without it the end call would have no
        // invocation to close.
        state.context = invocation;
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable throwable) {
        InvocationInfo invocation = (InvocationInfo) state.context;
        // The woven method's throwable is handed over before the end call, so the finished
        // invocation carries it.
        invocation.addFaultContext(throwable);
        HANDLER.handleInboundEnd(invocation);
    }

    @Override
    public InvocationHandler getInvocationHandler() {
        return HANDLER;
    }

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.CUSTOM;
    }
}
