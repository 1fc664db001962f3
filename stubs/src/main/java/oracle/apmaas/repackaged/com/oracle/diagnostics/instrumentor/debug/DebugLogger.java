/*
 * Stand-in for the repackaged bytecode-instrumentation engine's debug logging (no registry serves
 * it): the engine writes its debug lines to the logger this repository gives.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.debug;

import java.util.logging.Logger;

public class DebugLogger {

    private static final DebugLogger DEFAULT_REPOSITORY =
        new DebugLogger(Logger.getLogger("oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor"));

    private final Logger logger;

    private DebugLogger(Logger logger) {
        this.logger = logger;
        // the lines go only to the handlers that the agent adds
        logger.setUseParentHandlers(false);
    }

    public static DebugLogger getDefaultDebugLoggerRepository() {
        return DEFAULT_REPOSITORY;
    }

    public Logger getLogger() {
        return logger;
    }
}
