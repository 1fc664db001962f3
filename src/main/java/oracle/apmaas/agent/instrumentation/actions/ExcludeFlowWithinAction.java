package oracle.apmaas.agent.instrumentation.actions;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * ExcludeFlowWithinAction suspends action executions on the current thread while the joinpoint runs.
 */
public class ExcludeFlowWithinAction extends APMAroundAction {

    /**
     * Thread local flag tracking whether action executions are suspended on the current thread.
     */
    private static final ThreadLocal<Boolean> actionsSuspended = new ThreadLocal<Boolean>() {

        // The flag is not inherited, so threads created while suspension is on begin with their
        // actions running.
        @Override
        protected Boolean initialValue() {
            // The initial value is false, i.e. joinpoints are processed by default.
            return Boolean.FALSE;
        }

    };


    /**
     * Perform action code before invoking the joinpoint, and disable all action executions for the duration of the current joinpoint.
     *
     * @param holder - Provides access to joinpoint execution information, thread-local 'values' for use by the action, and the method to invoke to indicate termination of joinpoint
     *               invocation.
     */
    @Override
    public void preProcess(LocalHolder holder, APMActionState actionState) {
        // Only the outermost entry sets the flag. Inner joinpoints are not counted, so the first
        // postProcess on the thread clears suspension even if an enclosing excluded flow is still
        // running.
        if (!actionExecutionsSuspended()) {
            // Suspend action executions on the current thread until postProcess resumes them.
            suspendActionExecutions();
        }
    }


    /**
     * Runs whether or not preProcess changed the flag, and also when the joinpoint threw, so the
     * flag is always cleared on exit.
     */
    @Override
    public void postProcess(LocalHolder holder, APMActionState actionState, Throwable t) {
        // Restore "non-suspended" state on the current thread.
        resumeActionExecutions();
    }

    @Override
    public EntryPoint getEntryPoint() {
        // A null entry point means this action starts no flow of its own.
        return null;
    }

    /**
     * Method to return the state of the action executions on the current thread.
     *
     * @return TRUE if action executions on this thread are suspended, FALSE otherwise.
     */
    public boolean actionExecutionsSuspended() {
        return actionsSuspended.get().booleanValue();
    }

    /**
     * Method to suspend action executions on the current thread.
     * <p>
     * NOTE : Be very careful when using this action. It is quite possible that suspending executions here might cause deviations in the behavior of the code in the thread's
     * flow-context. This might be because some other code is dependent on the execution of other code; in which case by "stopping" execution of actions ; you are in fact
     * indirectly "influencing" this behavior.
     */
    public void suspendActionExecutions() {
        actionsSuspended.set(Boolean.TRUE);
    }

    /**
     * Method to resume action executions on the current thread.
     */
    public void resumeActionExecutions() {
        actionsSuspended.set(Boolean.FALSE);
    }
}
