/*
 * An around action whose preProcess throws on every call, so tests can see how the agent deals
 * with a failing action.
 */
package demoactions;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** Fails on every call. */
public class FailingAction extends APMAroundAction {

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        // Thrown before anything is put in the state, so postProcess has nothing to undo.
        throw new IllegalStateException("action failure");
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable throwable) {
    }

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.CUSTOM;
    }
}
