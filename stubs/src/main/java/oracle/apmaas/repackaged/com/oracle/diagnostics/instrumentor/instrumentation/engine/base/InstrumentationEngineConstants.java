/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base;

/** The advice codes of a monitor specification. */
public interface InstrumentationEngineConstants {

    int ADVICE_BEFORE = 1;

    int ADVICE_AFTER = 2;

    int ADVICE_AROUND = 3;
}
