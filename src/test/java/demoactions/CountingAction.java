/*
 * A stateless action that prints the join point's class and method together with the holder's
 * return value and throwable, and reports itself as a custom entry point.
 */
package demoactions;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** Prints each before or after call it gets. */
public class CountingAction extends APMStatelessAction {

    @Override
    public void process(LocalHolder holder) {
        System.out.println("process " + holder.jp.getClassName() + "." + holder.jp.getMethodName() + " ret=" + holder.ret
                + " th=" + holder.th);
    }

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.CUSTOM;
    }
}
