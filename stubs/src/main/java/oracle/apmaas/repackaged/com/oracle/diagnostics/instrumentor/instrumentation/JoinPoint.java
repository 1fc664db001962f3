/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

/** The static description of a woven method, made once per woven method. */
public interface JoinPoint {

    String getClassName();

    String getMethodName();

    boolean isStatic();
}
