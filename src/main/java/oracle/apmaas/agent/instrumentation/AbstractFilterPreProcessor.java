/*
 * Decides whether a class being loaded should have its bytecode rewritten and, if so, passes it to
 * the subclass's weaveClass. preProcessGeneric is the entry point. It first skips bootstrap and
 * parentless loaders, then asks shallPreProcess, which lazily builds the shared AspectFilterParser
 * and consults it, and only then calls preProcessInternal under a privileged action.
 * preProcessInternal starts the logger on first use, can dump the class files before and after
 * weaving under the log directory, and returns the original bytes on refusal or failure. The
 * filter, initialized flag, logger and dump directories are static, so every subclass and instance
 * shares them.
 */
package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.debug.DebugLogger;

public abstract class AbstractFilterPreProcessor {

    public static Logger logger = null;
    private final static String DUMP_DIR = "dump";
    private final static String UCM_CLASSLOADER = "intradoc.loader.IdcClassLoader";
    private static String beforeDumpDir;
    private static String afterDumpDir;

    protected static boolean initialized = false;
    protected static AspectFilterParser filter = null;

    /**
     * These three flags are read once, at class initialization, and only the presence of the
     * property is checked, so any value, even "false", turns the feature on.
     */
    protected static boolean dumpPreprocessInfo = GlobalDefinitions.getProperty("oracle.apmaas.agent.wldf.dumpPreprocessInfo" ) != null;
    protected static boolean dumpClasses = GlobalDefinitions.getProperty("oracle.apmaas.agent.wldf.dumpClasses") != null;
    private static boolean useThreadClassloader = GlobalDefinitions.getProperty("oracle.apmaas.agent.classloader.useThreadCL" ) != null;

    /**
     * Works only while filter is null. If construction throws, filter stays null and initialized
     * stays false, so every later shallPreProcess call tries building the parser again.
     */
    protected static void initializeFilter() {
        if (filter == null) {
            try {
                // Setup filter and note that 'Preprocessing initialized'
                // Note: we write directly to stdout/stderr instead of using j.u.l.
                filter = new AspectFilterParser();
                System.out.println("APM agent - preprocessing initialized");
            } catch (Exception e) {
                System.err.println("APM agent - initialization failed: filter parser could not be initialized");
                // Walks the whole cause chain and prints each message followed by its frames in
                // the usual "at Class.method(File:line)" form.
                for (Throwable t = e; t != null; t = t.getCause()) {
                    System.err.println(t.getMessage());
                    for (StackTraceElement ele : t.getStackTrace()) {
                        System.err.println("    at " + ele.getClassName() + '.' +
                                ele.getMethodName() + '(' + ele.getFileName() +
                                ':' + ele.getLineNumber() + ')');
                    }
                }
                // Returning here leaves initialized false, so shallPreProcess refuses every class
                // and preProcessInternal hands bytes back unchanged.
                return;
            }

            // Initialization completed successfully
            initialized = true;
        }
    }

    /**
     * Does its work only on the first call, while logger is null: it gets the bootstrap logger,
     * points the primordial logging service property at this class's name, attaches the WLDF debug
     * handler when Trace supplies one, and logs which filter files are in use.
     */
    protected void initializeLogger() throws IOException {
        if(logger == null) {
            logger = Trace.getBootstrapLogger();

            // Intercept primordial loading
            System.setProperty(
                    "oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.repackaged.bea.logging.PrimordialLoggingService",
                    AbstractFilterPreProcessor.class.getName());

            // WLDFDebugLog
            Handler wldfDebugLogHandler = Trace.getWldfHandler();
            if (wldfDebugLogHandler != null) {
                Logger wldfLogger = DebugLogger.getDefaultDebugLoggerRepository().getLogger();
                wldfLogger.addHandler(wldfDebugLogHandler);
                LogUtil.log(logger, Level.INFO,
                        "WLDF debug logger initialized. Debug messages coming from the WLDF library will go to AgentWldf.log", null);
            }

            // The filter may still be null here, so the null check comes before filterUrl is read.
            if (filter != null)
                if (filter.filterUrl != null)
                    LogUtil.log(logger, Level.INFO,
                            "Using Aspect.Filters from " + filter.filterUrl, null);
            if (filter != null)
                if (filter.customFilterUrl != null)
                    LogUtil.log(logger, Level.INFO,
                            "Using CustomAspect.Filters from " + filter.customFilterUrl, null);
        }
    }

    public static Logger getJDKLogger() {
        return logger;
    }

    /**
     * Builds <logBaseDir>/dump/before and <logBaseDir>/dump/after and creates both. mkdirs returns
     * false when a directory already exists, so a logged "created: false" after a restart does not
     * by itself mean the path is missing.
     */
    private static void createDumpDirs() {
        String dumpDir = Trace.getLogBaseDir() + File.separator + DUMP_DIR + File.separator;
        beforeDumpDir = dumpDir + "before";
        afterDumpDir = dumpDir + "after";
        File dumpBeforeDir = new File(beforeDumpDir);
        boolean beforeCreated = dumpBeforeDir.mkdirs();
        File dumpAfterDir = new File(afterDumpDir);
        boolean afterCreated = dumpAfterDir.mkdirs();
        LogUtil.log(logger, Level.INFO, "beforeDumpDir created: " + beforeCreated + " dir was: " + beforeDumpDir, null);
        LogUtil.log(logger, Level.INFO, "afterDumpDir created: " + afterCreated + " dir was: " + afterDumpDir, null);
    }

    protected static String getBeforeDumpDir() {
        // The first call to either getter creates both directories, so the other getter finds its
        // field already set and does not create them again.
        if (beforeDumpDir == null) {
            createDumpDirs();
        }
        return beforeDumpDir;
    }

    protected static String getAfterDumpDir() {
        if (afterDumpDir == null) {
            createDumpDirs();
        }
        return afterDumpDir;
    }

    public byte[] preProcessGeneric(final String name, final byte[] bytecode, final ClassLoader loader) {
        if (extOrBoot(loader) || !shallPreProcess(name)) {
            return bytecode;
        } else {
            return preProcessPriveleged(name, bytecode, loader);
        }
    }

    /**
     * Returns true for the bootstrap loader (null) and for any loader without a parent, unless
     * that loader is the JBoss BaseClassLoader. It also returns true for the UCM loader whatever
     * its parent is. For example, a parentless loader of class
     * org.jboss.classloader.spi.base.BaseClassLoader gives false and can be woven.
     */
    public static boolean extOrBoot(ClassLoader loader) {

        // Bootstrap loaded classes
        if (loader == null) {
            return true;
        }
        // Loaders without a parent count as platform loaders
        boolean isPlatformClassloader = loader.getParent() == null;
        // except for the JBoss base loader
        isPlatformClassloader = isPlatformClassloader && !loader.getClass().getName().equals("org.jboss.classloader.spi.base.BaseClassLoader");
        // Classes loaded by the UCM loader are always bypassed
        isPlatformClassloader = isPlatformClassloader || UCM_CLASSLOADER.equals(loader.getClass().getName());

        return isPlatformClassloader;
    }

    protected byte[] preProcessPriveleged(final String name, final byte[] bytecode, final ClassLoader loader) {
        // Runs the weaving with this code's own permissions rather than those of the classes on
        // the calling stack, which matters for the dump file writes and the property setting done
        // on the way.
        return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
            public byte[] run() {
                return preProcessInternal(name, bytecode, loader);
            }
        });
    }

    private byte[] preProcessInternal(final String name, final byte[] bytecode, final ClassLoader loader) {

        try {
            // Abort if initialization failed
            if (!initialized)
                return bytecode;

            // Do not weave classes of the agent classloader unless useThreadClassloader is set
            if (loader == AgentClassLoader.getInstance() && !useThreadClassloader)
                return bytecode;

            // Converts an internal name such as "com/x/Foo" to "com.x.Foo", which weaveClass and
            // the dump file names then use. A null name stays null.
            String className = name != null ? name.replace('/', '.') : null;

            // Initialize logging (if not already initialized)
            initializeLogger();

            // Dump class if enabled by property
            if(dumpClasses) {
                dumpBeforeBytes(className, bytecode);
            }

            // Log pre-processing info if enabled by property
            if(dumpPreprocessInfo) {
                LogUtil.log(logger, Level.INFO, "Preprocessing " + name + " Thread:" + Thread.currentThread().getName() + " Loader: " + classLoaderToString(loader), null);
            }

            // Execute the byte-level weaving
            byte[] newBytes = weaveClass(className, bytecode, loader);

            if(dumpPreprocessInfo) {
                LogUtil.log(logger, Level.INFO, "Preprocessed " + name, null);
            }

            // Dump class if enabled by property and weaving returned bytes
            if(dumpClasses && newBytes != null) {
                // weaveClass may return null, which is returned to the caller as is. Only non-null
                // results are dumped.
                dumpAfterBytes(className, newBytes);
            }

            return newBytes;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            LogUtil.log(logger, Level.WARNING, "Failed to preprocess " + name, e);
            return bytecode;
        }
    }

    // A class counts as weaved when its bytecode length changed
    protected static boolean wasClassWeaved(byte[] beforeBytes, byte[] afterBytes) {
        boolean wasClassWeaved = false;
        if(beforeBytes != null && afterBytes != null) {
            // Only the lengths are compared. For example, 1200 bytes before and 1350 after counts
            // as woven, while a rewrite that keeps the same length counts as not woven.
            wasClassWeaved = beforeBytes.length != afterBytes.length;
        }
        return wasClassWeaved;
    }

    /**
     * Receives the dotted class name, or null, together with the unchanged bytes.
     */
    protected abstract byte[] weaveClass(String name, byte[] bytecode, final ClassLoader loader);

    // Classes loaded on the finalizer thread are never pre-processed
    public static boolean shallPreProcess(String name) {

        // The checks run in a fixed order: the finalizer thread, the wait for a custom LogManager,
        // building the filter, excluding core classes, and finally the filter itself. Building the
        // filter before the isCoreClass check keeps initialized current.
        String threadName = Thread.currentThread().getName();
        if ("Finalizer".equals(threadName) || "Finalizer thread".equals(threadName)) {
            return false;
        }
        // Check if we have to wait for a custom JUL configured with a custom LogManager
        if(PropertiesUtil.waitForLogManagerConf && PropertiesUtil.waitForLogManager && System.getProperty("java.util.logging.manager") == null)
            return false;

        // Check if filter initialized
        initializeFilter();

        // Do not pre-process if initialization failed or a core class
        if (!initialized || isCoreClass(name))
            return false;

        // Let initialized filter handle it
        return filter == null || filter.isAllowed(name);
    }

    /**
     * Read once, at class initialization. Because isCoreClass compares by prefix, the default
     * value also excludes nested classes such as java.util.logging.LogManager$Cleaner.
     */
    private static final String customLogger = System.getProperty("java.util.logging.manager", "java.util.logging.LogManager");

    /** Classes that must never be pre-processed: generated join point classes
     * and the configured log manager
     */
    protected static boolean isCoreClass(String klass) {
        // A null name counts as core, so shallPreProcess returns false before filter.isAllowed
        // would ever see a null.
        klass = klass != null ? klass.replace('/', '.') : null;
        return klass == null ||
                klass.endsWith("___AW_JoinPoint") ||
                klass.startsWith(customLogger);
    }


    private static void dumpBeforeBytes(String name, byte[] bytes) {
        dumpBytes(getBeforeDumpDir(), name, bytes);
    }

    private static void dumpAfterBytes(String name, byte[] bytes) {
        dumpBytes(getAfterDumpDir(), name, bytes);
    }

    /**
     * The file is written as dir + separator + name + ".class", with '/' in the name replaced by
     * '_'. Since callers pass dotted names, "com.x.Foo" becomes com.x.Foo.class. A failed write is
     * only logged and never stops weaving.
     */
    private static void dumpBytes(String dir, String name, byte[] bytes) {
        try {
            String fname = dir + File.separator + name.replace('/', '_') + ".class";
            try (FileOutputStream os = new FileOutputStream(fname)) {
                os.write(bytes);
            }
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            LogUtil.log(logger, Level.WARNING,"Agent: Failed to dump bytes of class: "+ name, t);
        }
    }

    /**
     * A loader whose toString has fewer than 120 characters is shown as that text plus "@" and its
     * hash code. A longer one is replaced by its class name plus "@" and its hash code, which
     * keeps the preprocessing log lines short.
     */
    private static String classLoaderToString(ClassLoader loader) {
        if (loader != null && loader.toString().length() < 120)
            return loader.toString() + "@" + loader.hashCode();
        else if (loader != null)
            return loader.getClass().getName() + "@" + loader.hashCode();
        else
            return "null";
    }
}
