package oracle.apmaas.agent.instrumentation;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.InstrumentationSupportBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** Makes, in the test's own JVM, the calls that a woven method makes to the support class. */
public class WovenCall {

    /**
     * Starts at -1 and counts down, so every holder gets its own site id.
     */
    private static final AtomicInteger SITES = new AtomicInteger(-1);

    /** The holder of a woven method of the class whose monitor has the given type. */
    public static LocalHolder holder(Class<?> type, String method, String desc, boolean isStatic, String monitorType, Object... args) {
        // The join point uses Type.java as the source name and the slash form of the class name,
        // as a woven class would pass them.
        LocalHolder holder = InstrumentationSupportBase.createLocalHolder(SITES.getAndDecrement(),
                APMInstrumentationSupport.createJoinPoint(type, type.getSimpleName() + ".java", type.getName().replace('.', '/'),
                        method, desc, 1, "", "", "", null, isStatic),
                new DiagnosticMonitor[] {APMInstrumentationSupport.getMonitor(type, monitorType)});
        // For an instance method the receiver comes first in args, ahead of the parameters.
        holder.args = args;
        return holder;
    }

    /** One around call: preProcess, then postProcess with the return value or the throwable. */
    public static void around(LocalHolder holder, Object ret, Throwable th) throws Throwable {
        APMInstrumentationSupport.preProcess(holder);
        // The return value and throwable are set between the two calls, as a woven method sets
        // them after its body runs.
        holder.ret = ret;
        holder.th = th;
        APMInstrumentationSupport.postProcess(holder);
    }
}
