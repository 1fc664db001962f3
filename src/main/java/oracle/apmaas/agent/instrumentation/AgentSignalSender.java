package oracle.apmaas.agent.instrumentation;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

/**
 * Class that is responsible for loading AgentStartup runtime class and
 * call its startup routine.
 *
 */
public class AgentSignalSender
{
    private static Logger logger = Trace.getLogger(Trace.FunctionalArea.STARTUP);

    private static final String AGENT_STARTUP_CLASS = "oracle.apmaas.agent.runtime.AgentStartup";

    /**
     * Indicate whether agent startup has been signaled
     */
    private static final AtomicBoolean s_signalSent = new AtomicBoolean(false);

    /**
     * Signal agent startup
     *
     * Note: We assume that if startup has already been signaled before,
     * then we can simply ignore any subsequent startup call
     */
    public static void signalAgentStartup(CyclicBarrier barrier) {
        try {
            // Normally signals only once per JVM; in a simulated agent every call signals again.
            if (GlobalDefinitions.isSimulatedAgent() || s_signalSent.compareAndSet(false, true)) {

                // Retrieve agent start-up instance
                StartupSignal signal = (StartupSignal) AgentClassLoader.getObjectInstance(AGENT_STARTUP_CLASS);
                // Exceptions are logged, never propagated, so a failed startup signal does not
                // disturb the host application.
                if (signal != null) {

                    // Call runtime agent start-up method
                    signal.signalAgentStartup(barrier);

                } else {

                    // Should not occur...log error if it does
                    logger.log(Level.SEVERE, "Failed signaling startup to agent runtime - no AgentStartup instance found");
                }
            }
        } catch (Exception ex) {

            // Should not occur...log error if it does
            logger.log(Level.SEVERE, "Failed signaling startup to agent runtime", ex);
        }
    }

    /**
     * Signals startup without a barrier, so the caller does not wait for the runtime to start.
     */
    public static void signalAgentStartup() {
        signalAgentStartup(null);
    }

    /**
     * Signal agent shutdown
     */
    public static void signalAgentShutdown() {
        try {
            // Retrieve agent start-up instance
            StartupSignal signal = (StartupSignal) AgentClassLoader.getObjectInstance(AGENT_STARTUP_CLASS);
            if (signal != null) {

                // Call runtime agent shutdown method
                signal.signalAgentShutdown();

            } else {

                // Should not occur...log error if it does
                logger.log(Level.SEVERE, "Failed signaling shutdown to agent runtime - no AgentStartup instance found");
            }
        } catch (Exception ex) {

            // Should not occur...log error if it does
            logger.log(Level.SEVERE, "Failed signaling shutdown to agent runtime", ex);
        }
    }
}
