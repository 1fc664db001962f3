/*
 * Sets up the agent's java.util.logging output once per process. getTrace creates the single
 * instance, and its constructor makes the log directory, opens one shared warnings handler, then
 * builds four loggers that each get their own rotating file handler. All of them except the status
 * logger also get the shared warnings handler. Every handler that opens is also kept in a list so
 * close can shut all of them, including the one handed out only through getWldfHandler. The
 * standard output and error streams can be pointed at the startup file and back, and the saved
 * original streams are what tells the two methods whether a redirect is active.
 */
package oracle.apmaas.agent.agtutil.trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.TraceDelegate;

/**
 * The agent's logs, in the agent log directory: AgentStartup.log (bootstrap logger), Agent.log
 * (root logger and the loggers below it), AgentErrors.log (warnings and errors of those),
 * AgentWldf.log (the weaving engine's handler), AgentOperations.log and AgentStatus.log. Levels,
 * size limits and rotation counts come from the trace properties; a rotation count above one adds
 * the generation number to the file name.
 */
public class TraceImpl implements TraceDelegate {

    private static final String BOOTSTRAP_LOG_NAME = BASE_LOG_NAME + ".startup";
    private static final String OPERATIONS_LOG_NAME = BASE_LOG_NAME + ".operations";
    /**
     * Byte limit per file when the limit property is missing or not a number: 10 * 1024 * 1024 =
     * 10485760 bytes.
     */
    private static final int DEFAULT_LIMIT = 10 * 1024 * 1024;

    /**
     * Guarded by getTrace, which is synchronized, so concurrent first calls still build only one
     * instance.
     */
    private static TraceImpl s_trace;

    private final String logBaseDir;
    /**
     * Every handler that opened, attached to a logger or not; close walks this list, so a handler
     * left out of it would stay open.
     */
    private final List<Handler> handlers = new ArrayList<Handler>();
    private final Logger bootstrap;
    private final Logger root;
    private final Logger operations;
    private final Logger status;
    private final Handler wldfHandler;
    /**
     * Non-null exactly while the standard streams are redirected; savedOut and savedErr are set
     * and cleared together.
     */
    private PrintStream savedOut;
    private PrintStream savedErr;

    public static synchronized TraceDelegate getTrace() {
        if (s_trace == null) {
            s_trace = new TraceImpl();
        }
        return s_trace;
    }

    private TraceImpl() {
        logBaseDir = DirectoryLocation.getAgentLogDirectory();
        // Created before any handler, because each file handler opens its file inside this
        // directory.
        new File(logBaseDir).mkdirs();
        // Opened first so the same WARNING-level handler can be shared by the bootstrap, root and
        // operations loggers; if it fails to open it is null and those loggers get no errors file.
        Handler errors = handler(TRACE_FILENAME_ERRORS, GlobalDefinitions.SYSPROP_TRACE_EXCEPTION_LIMIT,
                GlobalDefinitions.SYSPROP_TRACE_EXCEPTION_ROTATION, Level.WARNING);
        bootstrap = logger(BOOTSTRAP_LOG_NAME, GlobalDefinitions.SYSPROP_TRACE_BOOTSTRAP_LEVEL,
                handler(TRACE_FILENAME_BOOTSTRAP, GlobalDefinitions.SYSPROP_TRACE_BOOTSTRAP_LIMIT,
                        GlobalDefinitions.SYSPROP_TRACE_BOOTSTRAP_ROTATION, Level.ALL), errors);
        root = logger(ROOT_LOG_NAME, GlobalDefinitions.SYSPROP_TRACE_STARTUP_LEVEL,
                handler(TRACE_FILENAME, GlobalDefinitions.SYSPROP_TRACE_STARTUP_LIMIT,
                        GlobalDefinitions.SYSPROP_TRACE_STARTUP_ROTATION, Level.ALL), errors);
        // A null level property keeps the operations and status loggers at INFO whatever the trace
        // properties say.
        operations = logger(OPERATIONS_LOG_NAME, null,
                handler(TRACE_FILENAME_OPERATIONS, GlobalDefinitions.SYSPROP_TRACE_STARTUP_LIMIT,
                        GlobalDefinitions.SYSPROP_TRACE_STARTUP_ROTATION, Level.ALL), errors);
        // The status logger gets no errors handler, so its records never reach the warnings file.
        status = logger(STATUS_LOG_NAME, null,
                handler(TRACE_FILENAME_STATUS, GlobalDefinitions.SYSPROP_TRACE_STATUS_LIMIT,
                        GlobalDefinitions.SYSPROP_TRACE_STATUS_ROTATION, Level.ALL), null);
        // Attached to no logger here; whoever takes it from getWldfHandler decides where it is
        // used.
        wldfHandler = handler(TRACE_FILENAME_WLDF, GlobalDefinitions.SYSPROP_TRACE_STARTUP_LIMIT,
                GlobalDefinitions.SYSPROP_TRACE_STARTUP_ROTATION, Level.ALL);
        bootstrap.info("APM agent logging to " + logBaseDir);
    }

    /** Not GlobalDefinitions.getInt: that one warns through Trace, which is not set up yet. */
    private static int intProperty(String name, int defaultValue) {
        try {
            // A value that does not parse, such as "10MB", falls back to the default instead of
            // failing the whole set-up.
            return Integer.parseInt(GlobalDefinitions.getProperty(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A file handler in the log directory, or null (reported on stderr) when it cannot be opened. */
    private Handler handler(String fileName, String limitProperty, String rotationProperty, Level level) {
        try {
            // FileHandler rejects a count below one and a negative limit, so both are clamped: a
            // rotation of -3 becomes 1, and a limit of -5 becomes 0, which FileHandler treats as
            // no limit.
            int count = Math.max(1, intProperty(rotationProperty, 1));
            // FileHandler reads % as the start of a pattern token, so each literal % in the path
            // is doubled; the last argument makes it append to existing files.
            FileHandler handler = new FileHandler(new File(logBaseDir, fileName).getPath().replace("%", "%%"),
                    Math.max(0, intProperty(limitProperty, DEFAULT_LIMIT)), count, true);
            handler.setLevel(level);
            handler.setFormatter(new LineFormatter());
            handlers.add(handler);
            return handler;
        } catch (Exception e) {
            System.err.println("APM agent - cannot open log file " + fileName + " in " + logBaseDir + ": " + e);
            return null;
        }
    }

    private Logger logger(String name, String levelProperty, Handler file, Handler errors) {
        Logger logger = Logger.getLogger(name);
        // Keeps records away from the parent's handlers, such as the console handler of the global
        // root logger, so each record lands only in the files added below.
        logger.setUseParentHandlers(false);
        Level level = Level.INFO;
        String levelName = levelProperty == null ? null : GlobalDefinitions.getProperty(levelProperty);
        if (levelName != null) {
            try {
                // Names are upper-cased before parsing, so "fine" gives FINE; Level.parse also
                // takes numbers, so "500" is FINE as well. An unknown name like "loud" leaves INFO
                // in place.
                level = Level.parse(levelName.toUpperCase());
            } catch (IllegalArgumentException e) {
                System.err.println("APM agent - invalid level " + levelName + " for " + levelProperty);
            }
        }
        logger.setLevel(level);
        if (file != null) {
            logger.addHandler(file);
        }
        if (errors != null) {
            logger.addHandler(errors);
        }
        return logger;
    }

    public String getLogBaseDir() {
        return logBaseDir;
    }

    public Logger getBootstrap() {
        return bootstrap;
    }

    public Logger getOperations() {
        return operations;
    }

    public Handler getWldfHandler() {
        return wldfHandler;
    }

    public Logger getRoot() {
        return root;
    }

    public Logger getStatus() {
        return status;
    }

    /** A logger below the root logger, so its records go to Agent.log and AgentErrors.log. */
    public Logger getLogger(String loggerName) {
        // Names already under the root name are kept as they are; any other, say "jdbc", becomes
        // the root name plus ".jdbc". Unless it is given its own level, such a logger takes the
        // root logger's level and writes through the root logger's handlers.
        return Logger.getLogger(loggerName.startsWith(ROOT_LOG_NAME) ? loggerName : ROOT_LOG_NAME + "." + loggerName);
    }

    public Logger getLogger(String funcArea, String technology) {
        return getLogger(funcArea + "." + technology);
    }

    /** Restores the standard streams and closes every log file. */
    public synchronized void close() {
        // Restored first so the redirected stream is closed before the handlers go.
        removeRedirectToStartup();
        // Handlers are detached before they are closed so later records through these loggers are
        // not handed to closed handlers; getHandlers returns an array, so removing while looping
        // over it works.
        for (Logger logger : new Logger[] {bootstrap, root, operations, status}) {
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
            }
        }
        for (Handler handler : handlers) {
            handler.close();
        }
    }

    /** Gives the standard output and error streams back, if they were redirected. */
    public synchronized void removeRedirectToStartup() {
        if (savedOut != null) {
            // Kept so it can be closed only after the originals are back, so nothing writes to a
            // closed System.out; out and err share this one stream, so one close ends both.
            PrintStream redirected = System.out;
            System.setOut(savedOut);
            System.setErr(savedErr);
            savedOut = null;
            savedErr = null;
            redirected.close();
        }
    }

    /** Redirects the standard output and error streams to AgentStartup.log. */
    public synchronized void redirectStreamToFile() {
        // The guard stops a second call from saving the already redirected streams as the
        // originals.
        if (savedOut == null) {
            try {
                // Appends to the same bootstrap file the bootstrap handler writes, and flushes on
                // each println.
                PrintStream stream = new PrintStream(new FileOutputStream(new File(logBaseDir, TRACE_FILENAME_BOOTSTRAP), true), true);
                savedOut = System.out;
                savedErr = System.err;
                System.setOut(stream);
                System.setErr(stream);
            } catch (IOException e) {
                // On failure the streams stay as they were and savedOut stays null.
                bootstrap.log(Level.WARNING, "Cannot redirect the standard streams to " + TRACE_FILENAME_BOOTSTRAP, e);
            }
        }
    }

    /** One line per record: time, level, logger and message, then the stack trace if any. */
    private static class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            // A new SimpleDateFormat is made for each record, since one instance is not safe to
            // share across threads logging at once; formatMessage fills in the record's
            // parameters.
            sb.append('[').append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(record.getMillis())))
              .append("] [").append(record.getLevel()).append("] [").append(record.getLoggerName()).append("] ")
              .append(formatMessage(record)).append(System.getProperty("line.separator"));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                sb.append(trace);
            }
            return sb.toString();
        }
    }
}
