package oracle.apmaas.agent.runtime;

import java.util.concurrent.CyclicBarrier;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.StartupSignal;
import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Receives the agent's start-up and shutdown signals and records them in the status log.
 */
public class AgentStartup implements StartupSignal {

    public void signalAgentStartup(final CyclicBarrier startBarrier) {
        // Logged before the barrier is released, so the status line comes before anything the
        // waiting side does next.
        Trace.logStatus("APM agent started [type=" + System.getProperty("oracle.apmaas.agent.type")
                + "][logDir=" + Trace.getLogBaseDir() + "]");
        if (startBarrier != null) {
            // the waiting side proceeds once this thread reaches the barrier too
            Thread releaser = new Thread("APM agent startup") {
                public void run() {
                    try {
                        startBarrier.await();
                    } catch (Exception e) {
                        Trace.getBootstrapLogger().log(Level.WARNING, "Agent start-up barrier was not released", e);
                    }
                }
            };
            // Daemon, so a barrier that never trips does not keep the JVM alive.
            releaser.setDaemon(true);
            releaser.start();
        }
    }

    public void signalAgentShutdown() {
        Trace.logStatus("APM agent shut down");
    }
}
