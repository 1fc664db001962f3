/*
 * Plain stand-in for the host's DMS context library (not served by any registry): each thread has
 * an execution context of its own. Only put on a class path where a run needs it.
 */
package oracle.dms.context;

public class DMSContextManager {

    private static final ThreadLocal<ExecutionContext> ACTIVE_CONTEXT = new ThreadLocal<ExecutionContext>() {
        @Override
        protected ExecutionContext initialValue() {
            return new ExecutionContext();
        }
    };

    public static ExecutionContext getActiveContext() {
        return ACTIVE_CONTEXT.get();
    }
}
