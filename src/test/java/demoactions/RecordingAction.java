/*
 * An around action that prints the receiver's class and every argument before the woven method,
 * and the return value and throwable after it.
 */
package demoactions;

import java.util.Arrays;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** Prints what it receives around each call. */
public class RecordingAction extends APMAroundAction {

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        // Printed as "none" when null, so the line still works where there is no receiver.
        Object self = getThis(holder, state);
        Object[] params = new Object[getParamCount(holder, state)];
        // Arguments are read one at a time by index, from 0 up to the count minus one; for
        // order("apple", 2) the line ends args=[apple, 2].
        for (int i = 0; i < params.length; i++) {
            params[i] = getParam(holder, state, i);
        }
        System.out.println("pre " + holder.jp.getClassName() + "." + holder.jp.getMethodName() + " this="
                + (self == null ? "none" : self.getClass().getName()) + " args=" + Arrays.toString(params));
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable throwable) {
        System.out.println("post " + holder.jp.getClassName() + "." + holder.jp.getMethodName() + " ret=" + holder.ret
                + " th=" + throwable);
    }

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.CUSTOM;
    }
}
