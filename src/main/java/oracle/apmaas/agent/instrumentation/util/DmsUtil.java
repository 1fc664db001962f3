package oracle.apmaas.agent.instrumentation.util;

import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;

/**
 * Guards every DMS call behind a one-time class lookup, so the agent still runs where the DMS
 * library is not on the class path.
 */
public class DmsUtil {

    private static boolean dmsAvailable = false;
    
    static {
        // Check that DMS classes are visible from this class loader without initializing them.
        try {
            Class.forName("oracle.dms.context.ExecutionContext", false, DmsUtil.class.getClassLoader());
            dmsAvailable = true;
        } catch (ThreadDeath t) {
            // ThreadDeath is rethrown so a thread being stopped is not turned into "DMS
            // unavailable".
            throw t;
        } catch (Throwable t) {
            dmsAvailable = false;
        }
    }

    /**
     * Gets current active ecid
     * 
     * @return ecid of the active execution context, or null if DMS is not available or there is no active context
     */
    public static String getActiveEcid() {
        if (dmsAvailable) {
            // Reached only when the lookup succeeded, so DMSContextManager is not resolved where
            // the classes are missing.
            ExecutionContext context = DMSContextManager.getActiveContext();
            if (context != null) {
                return context.getECID();
            }
        }
        return null;
    }
}
