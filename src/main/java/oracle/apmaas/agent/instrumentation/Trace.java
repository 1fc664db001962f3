/*
 * Loads a trace implementation by reflection when the class is loaded, caches the loggers and WLDF
 * handler it supplies in static fields, and hands them out through static accessors. initialize
 * asks getTraceDelegate for the delegate, which tries the class loader that loaded Trace first and
 * the agent class loader second. The delegating methods such as getLogBaseDir, getLogger and close
 * forward straight to that delegate. A separately set object tracker lets track pass objects
 * through an optional hook.
 */
package oracle.apmaas.agent.instrumentation;

import java.lang.reflect.Method;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.metrics.IObjectTracker;

public final class Trace {

    /**
     * Declared before the static block, so it is already set when initialize() logs a failure
     * during class loading.
     */
    private static final Logger LOGGER = Logger.getLogger(Trace.class.getCanonicalName());

    public enum FunctionalArea {
        ACTION,
        HANDLER,
        COMMON_HANDLER,
        CONFIG,
        PROCESSING,
        METRIC,
        INSTANCE,
        CHANNEL,
        DISCOVERY,
        CONTAINER,
        STARTUP,
        TRACE,
        VITAL_SIGN,
        CACHE,
        DEEPDIVE,
        PROFILER,
        PERFORMANCE
    }

    // add here the list of technologies that our agent supports
    public enum Technology {
        SIMULATOR,
        JAXRPC,
        SERVLET,
        EJB,
        JDBC,
        JMS,
        JAXWS,
        JAXRS,
        SOA,
        ORAWS,
        JSP,
        HTTP,
        OSB,
        CUSTOM,
        SPRING,
        AKKA;
    }

    /**
     * Set by initialize(). The delegating methods below dereference it with no check, so they
     * assume initialization found a delegate.
     */
    private static TraceDelegate _traceImpl;              // Implementation

    private static Logger _BOOTSTRAP = null;              // Bootstrap log
    private static Logger _LOGGER = null;
    private static Logger _STATUS = null;
    private static Logger _OPERATIONS = null;
    private static Handler _WLDF_HANDLER = null;

    static {
        // Runs at class load, so the logger fields are filled before the first accessor call.
        initialize();
    }

    private static IObjectTracker s_tracker = null;

    private Trace() {
        //no instances...
    }

    public static void initialize() {
        // Only _BOOTSTRAP guards the work, so a later call tries again after a failed attempt.
        if (_BOOTSTRAP == null) { // don't attempt to redo initialization
            try {
                // get the trace implementation class using reflection
                _traceImpl = getTraceDelegate();
                _BOOTSTRAP = _traceImpl.getBootstrap();
                _LOGGER = _traceImpl.getRoot();
                _WLDF_HANDLER = _traceImpl.getWldfHandler();
                _OPERATIONS = _traceImpl.getOperations();
                _STATUS = _traceImpl.getStatus();
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so a stopped thread still ends instead of being logged
                // as an initialization error.
                throw td;
            } catch (Throwable e) {
                // A failure leaves the logger fields null. A null result from getTraceDelegate
                // also ends up here, through the call on _traceImpl.
                LOGGER.log(Level.WARNING, "APMAgent: Trace logger initialization failed due to the following exception:" + e.toString(), e);
            }
        }
    }

    // invoke getTrace method via reflection to get the delegate instance
    private static TraceDelegate getTraceDelegate() {
        String className = "oracle.apmaas.agent.agtutil.trace.TraceImpl";
        String methodName = "getTrace";
        String firstErrorMessage = null;
        int loop = 0;
        // Pass 0 uses the loader that defined Trace. Pass 1 uses the agent class loader and
        // initializes the class.
        while (loop < 2) { // loop to allow retry with different classloader in error cases
            try {
                Class clazz;
                if (loop == 0) {
                    clazz = Class.forName(className);
                } else {
                    clazz = Class.forName(className, true, AgentClassLoader.getInstance());
                }
                Method method;
                method = clazz.getMethod(methodName);
                // getTrace is called as a static method with no arguments. If its result cannot be
                // cast to TraceDelegate, the cast error is handled like a load failure.
                return (TraceDelegate) method.invoke(null);

            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                if (loop == 0) {
                    // The first error is kept and reported only if the second attempt also fails.
                    firstErrorMessage = e.getMessage();
                } else {
                    LOGGER.log(Level.WARNING, "APMAgent: Initialization Failed: could not instantiate trace support");
                    LOGGER.log(Level.WARNING, "APMAgent: instantiation from the current classloader (" + Trace.class.getClassLoader() 
                                            + ") failed with the error message: " + firstErrorMessage, e);
                    LOGGER.log(Level.WARNING, "APMAgent: instantiation from the agent classloader failed with the exception: " + e.toString(), e);
                    //check if we have a security manager
                    Throwable t = e.getCause();
                    // When getTrace itself throws, reflection wraps the exception, so its cause is
                    // what reveals a SecurityException.
                    if (t != null && t instanceof SecurityException) {
                        LOGGER.log(Level.WARNING, "APMAgent: if java security manager is used, you need to grant permissions to the apmagent folder in the security policy file : "
                        + "\ngrant codeBase \"file:<path_to>/apmagent/-\" {"
                        + "\n   permission java.security.AllPermission;"
                        + "\n};\n");

                    }
                }
                loop++;
            }
        }
        // Reached only after both passes have failed.
        return null;
    }

    public static String getLogBaseDir() {
        return _traceImpl.getLogBaseDir();
    }

    public static Logger getBootstrapLogger() {
        return _BOOTSTRAP;
    }

    public static Logger getOperationsLogger() {
        return _OPERATIONS;
    }

    public static Handler getWldfHandler() {
        return _WLDF_HANDLER;
    }

    public static Logger getLogger() {
        return _LOGGER;
    }

    public static Logger getStatusLogger() {
        return _STATUS;
    }

    /**
     * Drops the message without logging it when no status logger was obtained.
     */
    public static void logStatus(String message) {
        if (_STATUS != null) {
            _STATUS.info(message);
        }
    }

    /**
     * The enum constant's name, e.g. "METRIC", is passed on as the logger key.
     */
    public static Logger getLogger(final FunctionalArea functionalArea) {
        return _traceImpl.getLogger(functionalArea.toString());
    }

    public static Logger getLogger(final String loggerName) {
        return _traceImpl.getLogger(loggerName);
    }

    public static Logger getLogger(final FunctionalArea functionalArea, final Technology technology) {
        return _traceImpl.getLogger(functionalArea.toString(), technology.toString());
    }

    public static void close() {
        _traceImpl.close();
    }

    public static void removeRedirectToStartup() {
        _traceImpl.removeRedirectToStartup();
    }

    public static void redirectStreamToFile() {
        _traceImpl.redirectStreamToFile();
    }

    public static void setObjectTracker(final IObjectTracker tracker) {
        s_tracker = tracker;
    }

    /**
     * Returns its argument unchanged so a call can wrap an expression. When no tracker is set, it
     * does nothing else.
     */
    public static Object track(final Object obj) {
        if (s_tracker != null) {
            s_tracker.track(obj);
        }
        return obj;
    }
}
