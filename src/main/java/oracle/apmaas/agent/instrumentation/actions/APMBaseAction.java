/*
 * Common base for APM diagnostic actions. It holds the thread-local suspension counters and the
 * defaults each action inherits: no invocation handler and not a configuration action. The entry
 * point is left to subclasses.
 */
package oracle.apmaas.agent.instrumentation.actions;

import java.util.HashMap;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.APMInstrumentationSupport;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.util.LogUtil;

public abstract class APMBaseAction {

    /**
     * Shared by every action class but kept separately per thread. Keys map to suspension counts,
     * and a thread has no map until it first suspends.
     */
    public static ThreadLocal<HashMap<String, Integer>> excludedProbes = new ThreadLocal<HashMap<String, Integer>>();

    public boolean areActionExecutionsSuspended(String key) {
        HashMap<String, Integer> probes = excludedProbes.get();
        if (probes != null) {
            if (probes.get(key) != null) {
                // Suspended only while the count is above 0. A missing map or key means not
                // suspended.
                if (probes.get(key) > 0) {
                    if (APMInstrumentationSupport.dumpWLDFSupportInfo) {
                        LogUtil.log(APMInstrumentationSupport.LOGGER, Level.INFO, "Ignoring invocation due to exclusion " + key + " Current action: " + this.getClass().getName(), null);
                    }
                    return true;
                }
            }
        }
        return false;
    }


    public InvocationHandler getInvocationHandler() {
        return null;
    }

    public abstract EntryPoint getEntryPoint();

    public boolean isConfigurationAction() {
        return false;
    }

}
