/*
 * Declares what a trace implementation loaded by Trace must supply: the named loggers, the WLDF
 * handler, the log directory and the stream redirection controls. It also holds the shared logger
 * and log file names.
 */
package oracle.apmaas.agent.instrumentation;

import java.util.logging.Handler;
import java.util.logging.Logger;

public interface TraceDelegate {

    //String fields
    String BASE_LOG_NAME = "oracle.apmaas";
    /**
     * Resolves to "oracle.apmaas.agent". The status name extends it, which makes the status logger
     * its child in the dotted java.util.logging hierarchy.
     */
    String ROOT_LOG_NAME = BASE_LOG_NAME + ".agent";
    String STATUS_LOG_NAME = BASE_LOG_NAME + ".agent.status";
    
    String TRACE_FILENAME_BOOTSTRAP = "AgentStartup.log";
    String TRACE_FILENAME = "Agent.log";
    String TRACE_FILENAME_ERRORS = "AgentErrors.log";
    String TRACE_FILENAME_WLDF = "AgentWldf.log";
    String TRACE_FILENAME_OPERATIONS = "AgentOperations.log";
    String TRACE_FILENAME_STATUS = "AgentStatus.log";
    String TRACE_FILENAME_TEMP = "TempApmAgent-";

    String getLogBaseDir();

    Logger getBootstrap();

    Logger getOperations();

    Handler getWldfHandler();

    Logger getRoot();

    Logger getStatus();

    Logger getLogger(String loggerName);

    Logger getLogger(String funcArea, String technology);

    void close();

    public abstract void removeRedirectToStartup();

    public abstract void redirectStreamToFile();

}
