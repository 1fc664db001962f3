/*
 * Base for actions that do all their work in a single process call, with no state object carried
 * across the instrumented call. Subclasses implement process(LocalHolder), while the JoinPoint
 * overload does nothing. The static helpers forward to ActionUtils using the arguments stored in
 * the LocalHolder itself, unlike the around-action helpers, which read them from an
 * APMActionState.
 */
package oracle.apmaas.agent.instrumentation.actions;

import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.JoinPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.StatelessDiagnosticAction;

public abstract class APMStatelessAction extends APMBaseAction implements StatelessDiagnosticAction {

    private DiagnosticMonitor _monitor;
    private String _type;

    public abstract void process(LocalHolder localHolder);

    public void process(JoinPoint joinPoint) {
    }

    public DiagnosticMonitor getDiagnosticMonitor() {
        return _monitor;
    }

    public void setDiagnosticMonitor(DiagnosticMonitor diagnosticMonitor) {
        _monitor = diagnosticMonitor;
    }

    public boolean requiresArgumentsCapture() {
        return true;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public static Object getThis(LocalHolder holder) {
        // Passes holder.args as the argument array, which is why these helpers need no separate
        // state parameter.
        return ActionUtils.getThis(holder, holder.args);
    }

    public static Object getParam(LocalHolder holder, int index) {
        return ActionUtils.getParam(holder, holder.args, index);
    }

    public static int getParamCount(LocalHolder holder) {
        return ActionUtils.getParamCount(holder, holder.args);
    }

    public static Class[] getParameterTypes(LocalHolder holder) {
        return ActionUtils.getParameterTypes(holder);
    }

    public static Class getJoinpointClass(LocalHolder holder) {
        return ActionUtils.getJoinpointClass(holder);
    }

    public static Class getTargetClass(LocalHolder holder) {
        return ActionUtils.getTargetClass(holder);
    }
}
