/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/**
 * What a woven method hands to the support class on each call: its join point, `this` followed by
 * the boxed arguments, the boxed return value or the throwable, and one holder per monitor, of which
 * monitorIndex is the current one.
 */
public class LocalHolder {

    public JoinPoint jp;

    public Object[] args;

    public Object ret;

    public Throwable th;

    public MonitorLocalHolder[] monitorHolder;

    public int monitorIndex;
}
