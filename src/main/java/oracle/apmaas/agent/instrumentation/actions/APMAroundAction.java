/*
 * Base for actions that run before and after an instrumented call. Subclasses implement the
 * LocalHolder-based preProcess and postProcess, which receive an APMActionState from createState,
 * while the JoinPoint-based overloads do nothing. The static helpers forward to ActionUtils and
 * take the arguments from the state rather than the holder. Suspend and resume keep a per-thread
 * counter for each key in the inherited excludedProbes map, which areActionExecutionsSuspended
 * reads.
 */
package oracle.apmaas.agent.instrumentation.actions;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.APMInstrumentationSupport;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.AroundDiagnosticAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticActionState;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.JoinPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class APMAroundAction extends APMBaseAction implements AroundDiagnosticAction {

    private DiagnosticMonitor _monitor;
    private String _type;

    public abstract void preProcess(LocalHolder localHolder, APMActionState state);

    public abstract void postProcess(LocalHolder localHolder, APMActionState state, Throwable throwable);

    public void preProcess(JoinPoint joinPoint, DiagnosticActionState diagnosticsActionState) {
    }

    public void postProcess(JoinPoint joinPoint, DiagnosticActionState diagnosticActionState) {
    }


    /**
     * Returns a new, empty state object on each call.
     */
    public DiagnosticActionState createState() {
        return new APMActionState();
    }

    @Override
    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public boolean requiresArgumentsCapture() {
        return true;
    }

    @Override
    public void setDiagnosticMonitor(DiagnosticMonitor diagnosticMonitor) {
        _monitor = diagnosticMonitor;
    }

    public DiagnosticMonitor getDiagnosticMonitor() {
        return _monitor;
    }

    public static Object getParam(LocalHolder holder, APMActionState state, int index) {
        return ActionUtils.getParam(holder, state.args, index);
    }

    public static int getParamCount(LocalHolder holder, APMActionState state) {
        return ActionUtils.getParamCount(holder, state.args);
    }

    public static Class[] getParameterTypes(LocalHolder holder) {
        return ActionUtils.getParameterTypes(holder); 
    }

    public static Object getThis(LocalHolder holder, APMActionState state) {
        return ActionUtils.getThis(holder, state.args);
    }

    public static Class getJoinpointClass(LocalHolder holder) {
        return ActionUtils.getJoinpointClass(holder);
    }

    public static Class getTargetClass(LocalHolder holder) {
        return ActionUtils.getTargetClass(holder);
    }
    
    /**
     * Builds an absolute resource path from the class name and looks it up through the class
     * itself, e.g. "a.b.Foo$Bar" becomes "/a/b/Foo$Bar.class". A null class or any exception gives
     * null.
     */
    public static URL getTargetClassResource(LocalHolder holder) {
        try {
            Class targetClass = getTargetClass(holder);
            if(targetClass == null) {
                return null;
            }
            return targetClass.getResource('/' + targetClass.getName().replace('.', '/') + ".class");
        } catch(Exception e) {
            return null;
        }
    }
    
    public static Method getTargetMethod(LocalHolder holder) {
        return ActionUtils.getMethod(holder);
    }

    /**
     * Suspensions stack. Two calls with the same key leave a count of 2, and two resumes are
     * needed before areActionExecutionsSuspended returns false again.
     */
    public void suspendActionExecutions(String key) {
        // The map belongs to the current thread, so suspending here never affects other threads.
        HashMap<String, Integer> probes = excludedProbes.get();
        if (probes == null) {
            probes = new HashMap<String, Integer>();
            excludedProbes.set(probes);
        }
        Integer count = probes.get(key);
        if (count == null || count == 0) {
            probes.put(key, 1);
        } else {
            probes.put(key, count + 1);
        }
        if (APMInstrumentationSupport.dumpWLDFSupportInfo) {
            // The logged count is the value before this call, so the first suspension logs null.
            LogUtil.log(APMInstrumentationSupport.LOGGER, Level.INFO, "Suspending action executions for key " + key + " exclusion count is " + count + " Current action: " + this.getClass().getName(), null);
        }
    }

    /**
     * Decrements only a positive count and keeps the entry at 0 rather than removing it. A key
     * never suspended on this thread is ignored.
     */
    public void resumeActionExecutions(String key) {
        HashMap<String, Integer> probes = excludedProbes.get();
        if (probes != null) {
            Integer count = probes.get(key);
            if (count != null) {
                if (count > 0) {
                    probes.put(key, count - 1);
                    if (APMInstrumentationSupport.dumpWLDFSupportInfo) {
                        // Logs the count as it was before the decrement.
                        LogUtil.log(APMInstrumentationSupport.LOGGER, Level.INFO, "Resuming action executions for key " + key + " exclusion count is " + count + " Current action: " + this.getClass().getName(), null);
                    }
                }
            }
        }
    }
}
