package oracle.apmaas.agent.instrumentation;

import java.util.concurrent.CyclicBarrier;

/**
 * An interface a component can implement to receive
 * signals regarding agent startup and shutdown.
 *
 */
public interface StartupSignal {
   /**
    * Called when an agent part is loaded.
    * If the implementation overriding this method starts separate threads,
    * it should return after starting the threads so as to not impede the
    * progress of any application that initiated the agent.
    * @param startBarrier A barrier that must be released to tell the
    *           thread(s) to proceed, perhaps doing something startup
    *           related.
    */
   public void signalAgentStartup(CyclicBarrier startBarrier);

   /**
    * Notifies the Agent Part that it should shutdown permanently
    */
   public void signalAgentShutdown();
}
