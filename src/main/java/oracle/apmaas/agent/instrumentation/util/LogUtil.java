package oracle.apmaas.agent.instrumentation.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for logging.
 *
 */
public class LogUtil {
    /**
     * logs a message
     * 
     * @param logger logger to used for logging, if null System.err will be used
     * @param lvl level 
     * @param msg message
     * @param t exception
     */
    public static void log(Logger logger, Level lvl, String msg, Throwable t) {
        if (logger == null) {
            // Without a logger the message goes to stderr, with the throwable's toString appended
            // only when it is non-null.
            System.err.println("APMCS agent - " + lvl + ": " + msg + ((t == null) ? "" : ", " + t));
        } else {
            logger.log(lvl, msg, t);
        }
    }
    /**
     * logs a message
     * @param logger
     * @param lvl
     * @param msg 
     */
    public static void log(Logger logger, Level lvl, String msg) {
        // Same as the four-argument form with no throwable.
        log(logger, lvl, msg, null);
    }
}
