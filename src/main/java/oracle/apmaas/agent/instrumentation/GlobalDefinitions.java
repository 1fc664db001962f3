package oracle.apmaas.agent.instrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.definition.IPropertyProvider;
import oracle.apmaas.agent.instrumentation.definition.IPropertyUpdate;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.agent.instrumentation.simulator.IRequestContext;
import oracle.apmaas.agent.instrumentation.util.FileUtil;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;

/**
 * GlobalDefinitions.java Stores the definitions for the property names used by
 * Transaction Performance Monitoring Cloud Agent (TMCA)
 * 
 */
public final class GlobalDefinitions {
	/**
	 * Prefix used on all TPMC Agent properties.
	 */
	public static final String APM_AGENT_PREFIX = "oracle.apmaas.agent.";

	/**
	 * JDBC related agent properties. Some may be of general interest
	 */
	public static final String APM_AGENT_JDBC_PREFIX = "jdbc.";

	/**
	 * Agent system property (-Doracle.apmaas.agent.type) defining the intended
	 * agent instance usage: 'agentmain' for the initial Agent instance
	 * configuration, or unset to signal normal usage.
	 */
	public static final String SYSPROP_AGENT_TYPE = APM_AGENT_PREFIX + "type";

	/**
	 * Agent system property indicating the absolute pathname of the Agent
	 * installation parent directory, i.e. -Doracle.apmaas.agent.home=/opt/agent.
	 * Within this directory, among other dirs, there will be a subfoder named
	 * 'apmagent', which is the actual agent installation directory. So the agent's home dir
	 * will not be /opt/agent/apmagent, but /opt/agent.
	 */
	public static final String SYSPROP_AGENT_HOME_DIR = APM_AGENT_PREFIX + "home";

	/**
	 * Agent system property indicating a canonical name for the managed server
	 * host. Example: -Doracle.apmaas.agent.hostname=myhost.
	 */
	public static final String SYSPROP_AGENT_HOST_NAME = APM_AGENT_PREFIX + "hostname";

	/**
	 * Agent system property indicating the URL connection string of the
	 * collector to which the agent will report.
	 */
	public static final String SYSPROP_AGENT_COLLECTOR_URL = APM_AGENT_PREFIX + "collectorUrl";

	public static final String SYSPROP_AGENT_CONNECTION_COUNT = APM_AGENT_PREFIX + "connectionCount";

	public static final String SYSPROP_AGENT_CONNECTION_TIMEOUT = APM_AGENT_PREFIX + "connectionTimeout";

	public static final String SYSPROP_AGENT_PARTITION_SUFFIX = APM_AGENT_PREFIX + "agentPartitionSuffix";

	public static final String SYSPROP_AGENT_BUFFER_SIZE = APM_AGENT_PREFIX + "bufferSize";

	public static final String SYSPROP_AGENT_SQL_CACHE_SIZE = APM_AGENT_PREFIX + "SqlCacheSize";

	public static final String SYSPROP_AGENT_ROOT_CONFIG_DIR = APM_AGENT_PREFIX + "rootConfigDir";

	/**
	 * Configuration directory to be used by the APM Agent. This is the place
	 * where all configuration files will be looked up. If nothing provided, the
	 * path <code>apmagent\config</code> in the agent installation directory
	 * will be used.
	 */
	public static final String SYSPROP_AGENT_CONFIG_DIR = APM_AGENT_PREFIX + "configDir";

	/**
	 * Log directory to be used by the APM Agent. If nothing provided, the path
	 * <code>apmagent\logs</code> in the agent installation directory will be
	 * used.
	 */
	public static final String SYSPROP_AGENT_LOG_DIR = APM_AGENT_PREFIX + "logDir";

	/**
	 * Agent privateStorage directory. If nothing provided, the path
	 * <code>apmagent\private_storage</code> in the agent installation directory
	 * will be used.
	 */
	public static final String SYSPROP_AGENT_PRIVATE_STORAGE_DIR = APM_AGENT_PREFIX + "privateStorageDir";

	/**
	 * Agent diagnostic dump directory.
	 * The agent defaults to diagnostic_dump located in
	 * the private storage configured above. If system property oracle.apmaas.agent.diagDumpDir is set, its value will override the default.
	 */
	public static final String SYSPROP_AGENT_DIAG_DUMP_DIR = APM_AGENT_PREFIX + "diagDumpDir";

	/**
	 * The interval in millisecond at which the agent would poll for changes in
	 * the agent configuration files on disk or in the property files, as well
	 * as perform certain other 'monitoring' functions, such as check validity
	 * of persisted log files and print out status messages.
	 */
	public static final String SYSPROP_AGENT_CONFIG_POLL_INTERVAL_MILLIS = APM_AGENT_PREFIX + "configPollMillis";

	/**
	 * Determine if the agent should maintain the diagnostic log, which will
	 * diff the many JVM instances a managed server host may resolve to, with
	 * the actual JVM instances that are extracted from the App Server
	 * configuration.
	 */
	public static final String SYSPROP_AGENT_ALL_INSTANCE_LOG = APM_AGENT_PREFIX + "allInstancesLog";

	/**
	 * Determine whther or not JDBC operations related of 'top-level' nature
	 * are to be ignored, with just the JDBC traffic associated with the leaf level
	 * timers shall be submitted to the back end. Top level comparison based upon
	 * the metric id's.
	 */
	public static final String SYSPROP_AGENT_IGNORE_TOP_LEVEL_JDBC = APM_AGENT_PREFIX + APM_AGENT_JDBC_PREFIX
			+ "ignoreTopLevelJdbc";

	/**
	 * Determine whther or not JDBC open/close related operations are to be
	 * ignored completed, with just the JDBC traffic associated with the leaf level
	 * timers shall be submitted to the back end. Top level comparison based upon
	 * the quality of the metric name.
	 */
	public static final String SYSPROP_AGENT_IGNORE_OPEN_CLOSE_JDBC = APM_AGENT_PREFIX + APM_AGENT_JDBC_PREFIX
			+ "ignoreOpenClose";

	/**
	 * Determine whther or not JDBC open/close related operations are to be
	 * ignored only at the first level Request event. Top level comparison
	 * based upon the quality of the metric name.
	 */
	public static final String SYSPROP_AGENT_IGNORE_TOP_LEVEL_OPEN_CLOSE_JDBC = APM_AGENT_PREFIX + APM_AGENT_JDBC_PREFIX
			+ "ignoreTopLevelOpenClose";

	/**
	 * The base name of directory under the agent install dir where
	 * configuration, logs, etc. should be placed.
	 */
	public static final String AGENT_DIR_NAME_BASE = "apmagent";

	public static final String AGENT_DIR_NAME_LOGS = "logs";
	public static final String AGENT_DIR_NAME_PRIVATE_STORAGE = "private_storage";
	public static final String AGENT_DIR_NAME_CONFIG = "config";
	public static final String AGENT_DIR_NAME_LIB = "lib";

	public static final String AGENT_DIR_DIAG_DUMP = "diagnostic_dump";

	public static final String AGENT_PROPERTY_FILE_STARTUP = "AgentStartup.properties";
	public static final String AGENT_PROPERTY_FILE_CREDENTIALS = "AgentHttpBasic.properties";
	public static final String AGENT_PROPERTY_FILE_IDENTITY = "AgentIdentity.properties";
	/**
	 * This field is not final, so it can be reassigned. The startup file lookup uses its current
	 * value as the key.
	 */
	public static String SYSPROP_PATH_TO_CREDENTIALS = "oracle.apmaas.common.pathToCredentials";

	// Classloader properties

	public static final String SYSPROP_AGENT_CLASSLOADER_BASEDIR = APM_AGENT_PREFIX + "classloader.baseDir";
	public static final String SYSPROP_AGENT_CLASSLOADER_DEBUG = APM_AGENT_PREFIX + "debugAgentLoader";

	/**
	 * Container Info Enumeration names
	 */
	// container instance
	public static final String SYSPROP_AGENT_CONTAINER_INFO_INSTANCE = APM_AGENT_PREFIX + "container.instance";

	/**
	 * Container Startup Wait Time in seconds.
	 */
	public static final String SYSPROP_AGENT_CONTAINER_STARTUP_WAIT_TIME = APM_AGENT_PREFIX + "container.startupWaitTime";

	/**
	 * For testing and enabling/disabling thread context classloader this flag
	 * can be set to false. Normally the thread context classloader is used by
	 * the Agent prior to other methods of resource lookup.
	 */
	public static final String SYSPROP_AGENT_CLASSLOADER_USE_THREAD_CL = APM_AGENT_PREFIX
			+ "classloader.useThreadCL";

	// Set this JVM system property to the fully qualified class name of the
	// TestingMetricProcessor that you want to use for your in process tests

	public static final String SYSPROP_TEST_METRIC_PROCESSOR_IMPL = APM_AGENT_PREFIX + "test.metric.processorClassName";
	public static final String SYSPROP_TEST_SIMULATOR_SYNC_ON_THREAD = APM_AGENT_PREFIX
			+ "test.simulator.syncOnThread";

	public static final String SYSPROP_TEST_SIMULATOR_AGENT_VERSION = APM_AGENT_PREFIX
			+ "test.simulator.agentVersion";
	public static final String SYSPROP_TEST_SIMULATOR_HOST_VERSION = APM_AGENT_PREFIX + "test.simulator.hostVersion";
	public static final String SYSPROP_TEST_SIMULATOR_JVM_VERSION = APM_AGENT_PREFIX + "test.simulator.jvmVersion";
	public static final String SYSPROP_TEST_SIMULATOR_APPSERVER_VERSION = APM_AGENT_PREFIX
			+ "test.simulator.appServerVersion";

	/**
	 * If set, then agent will not fully activate its network transmission
	 * capability, even if everything is configured properly. Should only be set
	 * to 'true' for agent integration, performance testing or unit testing
	 * purposes.
	 */
	public static final String SYSPROP_TEST_TRANSPORT_DISABLED = APM_AGENT_PREFIX + "test.transport.disabled";

	// For agent status tracing, set this system property to true
	public static final String SYSPROP_TRACE_AGENT_ONLY = APM_AGENT_PREFIX + "trace.agent";

	// If set, status report will be logged locally to a file
	public static final String SYSPROP_TRACE_STATUS_LOCAL = APM_AGENT_PREFIX + "status.report.local";

	// The freq rate in second that an agent reports its status to EM
	public static final String SYSPROP_TRACE_STATUS_EM_REPORTRATE = APM_AGENT_PREFIX
			+ "status.em.report.frequencyRateInSec";
	/**
	 * This is in seconds, so 600 means a report every ten minutes.
	 */
	public static final int DEFAULT_TRACE_STATUS_EM_REPORTRATE = 600;

	public static final String SYSPROP_CORE_DISCOVERY_CHECK_INTERVAL = APM_AGENT_PREFIX
			+ "discovery.core.frequencyCheckInSec";
	/**
	 * This is in seconds: a check every minute.
	 */
	public static final int DEFAULT_CORE_DISCOVERY_CHECK_INTERVAL = 60;

	public static final String SYSPROP_CORE_DISCOVERY_FORCE = APM_AGENT_PREFIX + "discovery.core.forceResendInSec";
	public static final int DEFAULT_CORE_DISCOVERY_FORCE = 0;

	public static final String SELFTIME_THRESHOLD = APM_AGENT_PREFIX + "selftimeThreshold";
	/**
	 * This is ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	public static final int DEFAULT_SELFTIME_THRESHOLD = 10 * 60 * 1000;

	public static final int DEFAULT_ERROR_CONTEXT_MAX_STACKS_PER_INSTANCE = 5;
	public static final int DEFAULT_ERROR_CONTEXT_STACKS_PER_MINUTE = 32;

	public static final String SYSPROP_TRACE_STATUS_TRACK_OBJECTS = APM_AGENT_PREFIX
			+ "status.trackObjects";

	// other trace settings
	// These values are set before an optional configuration file can be read,
	// so these values may be needed to
	// enable internal tracing to investigate agent boot issues, or turn off what's needed.

	public static final String SYSPROP_TRACE_BOOTSTRAP_LEVEL = APM_AGENT_PREFIX + "trace.startup.level";
	public static final String SYSPROP_TRACE_BOOTSTRAP_LIMIT = APM_AGENT_PREFIX + "trace.startup.limit";
	public static final String SYSPROP_TRACE_BOOTSTRAP_ROTATION = APM_AGENT_PREFIX + "trace.startup.rotation";

	public static final String SYSPROP_TRACE_EXCEPTION_LIMIT = APM_AGENT_PREFIX + "trace.errors.limit";
	public static final String SYSPROP_TRACE_EXCEPTION_ROTATION = APM_AGENT_PREFIX + "trace.errors.rotation";

	public static final String SYSPROP_TRACE_STATUS_LIMIT = APM_AGENT_PREFIX + "trace.status.limit";
	public static final String SYSPROP_TRACE_STATUS_ROTATION = APM_AGENT_PREFIX + "trace.status.rotation";

	public static final String SYSPROP_TRACE_STARTUP_LEVEL = APM_AGENT_PREFIX + "trace.level";
	public static final String SYSPROP_TRACE_STARTUP_LIMIT = APM_AGENT_PREFIX + "trace.limit";
	public static final String SYSPROP_TRACE_STARTUP_ROTATION = APM_AGENT_PREFIX + "trace.rotation";
	public static final String SYSPROP_TRACE_APACHE_LEVEL = APM_AGENT_PREFIX + "trace.apache.level";
	public static final String SYSPROP_TRACE_STATUS_OVERHEAD = APM_AGENT_PREFIX
			+ "trace.status.overhead";
	public static final String SYSPROP_TRACE_OVERHEAD = APM_AGENT_PREFIX + "trace.overhead";

	/**
	 * Server name can be set to be used wihtin ServerRuntime entity
	 */
	public static final String SYSPROP_SERVER_NAME = APM_AGENT_PREFIX + "serverName";

	/* Allow tracing dump of metric data that will be sent to server */
	public static final String SYSPROP_METRIC_DUMP_STATES = APM_AGENT_PREFIX + "metric.dumpStates";
	/* Allow tracing dump of all handler data that will be sent to server */
	public static final String SYSPROP_HANDLER_DUMP_STATES = APM_AGENT_PREFIX + "handler.dumpStates";
	/* Allow setting a cap of sent/dumped states */
	public static final String SYSPROP_HANDLER_STATES_MAX_SIZE = APM_AGENT_PREFIX + "dumpStateMaxSizeMB";
	/* Suppress transfer and storage of error context information */
	public static final String SYSPROP_HANDLER_COLLECT_ERROR_CONTEXT = APM_AGENT_PREFIX
			+ "handler.collectErrorContext";
	/* Suppress transfer and storage of error stack traces */
	public static final String SYSPROP_HANDLER_COLLECT_ERROR_STACKS = APM_AGENT_PREFIX
			+ "handler.collectErrorStacks";

	/* Controls the number of error context stacks to collect PER instance */
	public static final String SYSPROP_INSTANCE_MAX_STACKS_PER = APM_AGENT_PREFIX
			+ "handler.maxStacksPerInstance";

	/* Controls the number of error context stacks to collect PER minute */
	public static final String SYSPROP_INSTANCE_STACKS_RATE_PER_MINUTE = APM_AGENT_PREFIX
			+ "handler.stacksPerMinute";

	/* Controls the maximum cap of synth start sent per interval - for overhead control */
	public static final String MAX_START_IN_SINGLE_INTERVAL = APM_AGENT_PREFIX + "handler.synthMaxStart";
	public static final String MAX_SEND_IN_SINGLE_INTERVAL = APM_AGENT_PREFIX + "handler.synthMaxSend";
	/* How often should the 'synth' sending and sampling should occur */
	public static final String SINGLE_START_INTERVAL_MILLIS = APM_AGENT_PREFIX + "handler.synthStartIntervalMillis";
	public static final String SINGLE_SEND_INTERVAL_MILLIS = APM_AGENT_PREFIX + "handler.synthSendIntervalMillis";

	public static final int MAX_START_IN_SINGLE_INTERVAL_DEFAULT = 100;
	public static final int MAX_SEND_IN_SINGLE_INTERVAL_DEFAULT = 100;
	/**
	 * This is five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static final long SINGLE_START_INTERVAL_MILLIS_DEFAULT = 5 * 60 * 1000;
	/**
	 * This is also five minutes in milliseconds, 300000.
	 */
	public static final long SINGLE_SEND_INTERVAL_MILLIS_DEFAULT = 5 * 60 * 1000;

	// Log formatter property
	public static final String SYSPROP_TRACE_FORMATTER = APM_AGENT_PREFIX + "trace.formatter";
	public static final String FORMATTER_DEFAULT = "default";
	public static final String FORMATTER_XML = "xml";
	public static final String FORMATTER_SIMPLE = "simple";

	// Sample property: find sample life span, MIN
	public static final String SYSPROP_SAMPLE_LIFESPAN = APM_AGENT_PREFIX + "sample.lifespan";
	// Sample property: inspection interval, MIN
	public static final String SYSPROP_SAMPLE_INSPECTION_INTERVAL = APM_AGENT_PREFIX
			+ "sample.inspection.interval";
	// Sample property: the number of faulty samples captured
	public static final String SYSPROP_SAMPLE_NUM_FAULTY = APM_AGENT_PREFIX + "sample.num.faulty";
	// Sample property: the number of slow samples captured
	public static final String SYSPROP_SAMPLE_NUM_SLOW = APM_AGENT_PREFIX + "sample.num.slow";
	// Sample property: the number of fast samples captured
	public static final String SYSPROP_SAMPLE_NUM_FAST = APM_AGENT_PREFIX + "sample.num.fast";
	// Sample property: the number of normal samples captured
	public static final String SYSPROP_SAMPLE_NUM_NORMAL = APM_AGENT_PREFIX + "sample.num.normal";

	// If this flag is on, agent will report ALLinstance Without regard to WLS Call statistics.
	// Can be used for synthetics or slow browser roundtripping eliminations configurations.
	public static final String SYSPROP_INSTANCE_REPORT_ALL = APM_AGENT_PREFIX + "instance.report.all";

	// if this flag is on, agent will delegate to 'real' WLDF during appropriate events.
	public static final String SYSPROP_DELEGATE_FLOW = APM_AGENT_PREFIX + "delegate.flow";

	/**
	 * This field is not final, so the limit can be changed at runtime.
	 */
	public static int OPERATION_MAX_CHAR = 1024; // 1k max character size

	// Backoff system properties

	// seconds
	public static final String BACKOFF_PERIOD_SEC = APM_AGENT_PREFIX + "backoff.periodSec";
	public static final String BACKOFF_MAX_PERIOD_SEC = APM_AGENT_PREFIX + "backoff.maxPeriodSec";
	public static final String BACKOFF_THRESHOLD = APM_AGENT_PREFIX + "backoff.threshold";
	public static final String SYSPROP_BACKOFF_STATUS = APM_AGENT_PREFIX + "identity.status";

	public static final String BACKOFF_HALT_GRACE_PERIOD_HOUR = APM_AGENT_PREFIX + "backoff.halt.gracePeriodInHour";
	public static final String BACKOFF_HALT_GRACE_PERIOD_MINUTE = APM_AGENT_PREFIX
			+ "backoff.halt.gracePeriodInMinute";
	public static final String BACKOFF_HALT_ERRORS = APM_AGENT_PREFIX + "backoff.halt.httpError";
	// back off interval to display in message while in startup stage (in seconds)
	public static final String BACKOFF_PERIOD_STARTUP_SEC = APM_AGENT_PREFIX + "backoff.startup.periodSec";

	// turn off back off mechanism
	public static final String BACKOFF_NEVER = APM_AGENT_PREFIX + "backoff.never";

	// Indicating whether the backoff is in action
	public static volatile boolean isBackoff = false;

	// System properties for WLDF instrumentation

	// use this flag to dump runtime information about pre-processing. WLDF has a ext.
	// version of the "dump" flag that's located in weblogic.diagnostics.agent namespace
	public static final String SYSPROP_WLDF_DUMP_PREPROCESS_INFO = APM_AGENT_PREFIX + "wldf.dumpPreprocessInfo";

	// instruct the WLDF instrumentation to dump encountered classes
	public static final String SYSPROP_WLDF_DUMP_CLASSES = APM_AGENT_PREFIX + "wldf.dumpClasses";

	// Instruct WLDF instrumentation to direct dump information to WLDF logs
	public static final String SYSPROP_WLDF_DUMP_WLDF_INFO = APM_AGENT_PREFIX + "wldf.dumpInfo";

	// instruct the WLDF instrumentation to dump the time it takes to weave a single class
	public static final String SYSPROP_WLDF_DUMP_WEAVETIME = APM_AGENT_PREFIX + "wldf.dumpWeaveTime";

	// Allow disablement of V1.6 ASM API based frame computation during ASM v4 -> v5 code translation
	public static final String SYSPROP_WLDF_V16_COMPUTE_FRAMES = APM_AGENT_PREFIX + "wldf.v16ComputeFrames";

	/**
	 * Points to a file that has all the pointcuts and actions.
	 */
	public static final String SYSPROP_POINTCUTS = APM_AGENT_PREFIX + "pointcuts";
	public static final String SYSPROP_ACTIONS = APM_AGENT_PREFIX + "actions";

	// Custom pointcuts path
	public static final String SYSPROP_CUSTOM_POINTCUTS = APM_AGENT_PREFIX + "custom.pointcuts";
	public static final String SYSPROP_CUSTOM_POINTCUTS_IGNORE_DEFAULT_EXCLUDE_PATTERN = APM_AGENT_PREFIX
			+ "custom.pointcuts.ignore.default.exclude.pattern";

	// JVM system property that indicates that the engine is currently
	// running in unit-test mode.
	public static final String IS_UNIT_TEST = APM_AGENT_PREFIX + "unitTest";

	/**
	 * Lazy loading singleton pattern.
	 */
	private static volatile Properties propertiesFromFile = null;

	/**
	 * In addition to the memory guard limitation for 'requests hash', we also
	 * limit the 'instances per FinishedRequest' to a some reasonable number.
	 */
	public static final String SYSPROP_INSTANCE_MEM_DEFAULT_SIZE = APM_AGENT_PREFIX + "instance.default.size";
	public static final String SYSPROP_INSTANCE_MEM_ABRIDGE_THRESH = APM_AGENT_PREFIX
			+ "instance.abridge.threshold";
	public static final String SYSPROP_INSTANCE_MEM_HALT_THRESH = APM_AGENT_PREFIX + "instance.halt.threshold";

	// last resort safe guard: ignoring 'counting invocations' to control per-request memory
	// explosion (eg. a lucene build with hybrid computed strings).
	public static final String SYSPROP_INSTANCE_MEM_EST_INVOCATIONS = APM_AGENT_PREFIX
			+ "instance.estimate.invocations";

	// If disabled, we will no longer count invocations per-instance.
	public static final String SYSPROP_INSTANCE_MEM_COUNT_INVOCATIONS = APM_AGENT_PREFIX
			+ "instance.count.invocations";

	// last resort safe guard:
	// once the number of invocations hits this mark, all further invocation calls will be
	// accounted (for metric weighting), but not otherwise processed
	public static final String SYSPROP_SINGLE_INSTANCE_MEM_MAX_INVOCATIONS = APM_AGENT_PREFIX
			+ "instance.single.max.invocations";

	public static final String SYSPROP_REQUEST_MEM_PCT_THRESHOLD = APM_AGENT_PREFIX
			+ "request.mem.pct.threshold";
	public static final String SYSPROP_REQUEST_MEM_MB_THRESHOLD = APM_AGENT_PREFIX + "request.mem.mb.threshold";

	public static final String SYSPROP_LINK_MEM_PCT_THRESHOLD = APM_AGENT_PREFIX + "link.mem.pct.threshold";
	public static final String SYSPROP_LINK_MEM_MB_THRESHOLD = APM_AGENT_PREFIX + "link.mem.mb.threshold";

	// If 0 connection can be stale
	public static final String SYSPROP_TRANSPORT_SOCKET_TIMEOUT = APM_AGENT_PREFIX
			+ "transport.socketTimeOut";
	public static final String SYSPROP_TRANSPORT_PROXY_SCHEME = APM_AGENT_PREFIX + "transport.proxyScheme";
	public static final String SYSPROP_TRANSPORT_PROXY_NTLM_WORKSTATION = APM_AGENT_PREFIX
			+ "transport.proxy.ntlm.workstation";

	public static final String SYSPROP_CONNECTION_REFRESH_COUNT = APM_AGENT_PREFIX + "connectionRefreshCount";

	// slot name has to be PER context - not global
	private static final String PROPERTY_PROVIDER = APM_AGENT_PREFIX + "_propertyProvider";
	/**
	 * This is the global provider, used only when the calling thread has no simulator context. It
	 * is not volatile, so a registration may not be visible to other threads at once.
	 */
	private static IPropertyProvider m_propertyProvider = null;

	// Hostname handling
	public static final String SYSPROP_AGENT_EXACT_HOSTNAME = APM_AGENT_PREFIX + "exact.hostname";
	public static final String SYSPROP_AGENT_IGNORE_HOSTNAME = APM_AGENT_PREFIX + "ignore.hostname";
	public static final String SYSPROP_AGENT_IDENTITY_SEED = APM_AGENT_PREFIX + "identity.seed";

	// User-specified or work-values of guid/hostname/tenant/userPath/fingerprint
	public static final String SYSPROP_AGENT_IDENTITY_GUID = APM_AGENT_PREFIX + "identity.guid";
	public static final String SYSPROP_AGENT_IDENTITY_HOSTNAME = APM_AGENT_PREFIX + "identity.hostname";
	public static final String SYSPROP_AGENT_IDENTITY_TENANT = APM_AGENT_PREFIX + "identity.tenant";
	public static final String SYSPROP_AGENT_IDENTITY_PATH = APM_AGENT_PREFIX + "identity.path";
	public static final String SYSPROP_AGENT_IDENTITY_FINGERPRINT = APM_AGENT_PREFIX + "identity.fingerprint";
	public static final String SYSPROP_AGENT_IDENTITY_MEID = APM_AGENT_PREFIX + "identity.meid";

	public static final String SYSPROP_AGENT_IDENTITY_IGNORE_HOSTNAME = APM_AGENT_PREFIX
			+ "identity.ignore.hostname";
	public static final String SYSPROP_AGENT_IDENTITY_INTERNAL_IGNORE_FINGERPRINT = APM_AGENT_PREFIX
			+ "identity.internal.ignore.fingerprint";

	// Registration status
	public static final String SYSPROP_AGENT_IDENTITY_REGISTRATION = APM_AGENT_PREFIX + "identity.registration";

	// Deep dive
	public static final String SYSPROP_AGENT_DEEPDIVE_THRESHOLD_SAMPLE_COUNT = APM_AGENT_PREFIX
			+ "deepdive.thresholdSampleCount";
	public static final String SYSPROP_AGENT_DEEPDIVE_MAX_THREAD_FRAME_DEPTH = APM_AGENT_PREFIX
			+ "deepdive.maxThreadFrameDepth";
	public static final String SYSPROP_AGENT_DEEPDIVE_MAX_ALLOWED_SNAPSHOTS_PER_INSTANCE = APM_AGENT_PREFIX
			+ "deepdive.maxAllowedSnapshotsPerInstance";
	public static final String SYSPROP_AGENT_DEEPDIVE_COLLECTION_INTERVAL = APM_AGENT_PREFIX
			+ "deepdive.collectionInterval";
	public static final String SYSPROP_AGENT_DEEPDIVE_COMPRESSION_ALGORITHM = APM_AGENT_PREFIX
			+ "deepdive.snapshotCompressionAlgorithm";

	// Error snapshots
	public static final String SYSPROP_AGENT_ERROR_COMPRESSION_ALGORITHM = APM_AGENT_PREFIX
			+ "error.snapshotCompressionAlgorithm";

	// default TTL of connection
	public static final String SYSPROP_CONNECTION_TTL = APM_AGENT_PREFIX + "connection.TTL.seconds";
	/**
	 * This is one day in seconds: 24 * 3600 = 86400.
	 */
	public static final int DEFAULT_CONNECTION_TTL = 86400;

	public static final int DEFAULT_AGENT_SENDER_QUEUE_SOFT_LIMIT = 2000;
	public static final int DEFAULT_AGENT_SENDER_QUEUE_HARD_LIMIT = 3000;

	public static final String SYSPROP_AGENT_SENDER_QUEUE_SOFT_LIMIT = APM_AGENT_PREFIX
			+ "senderQueue.softLimit";
	public static final String SYSPROP_AGENT_SENDER_QUEUE_HARD_LIMIT = APM_AGENT_PREFIX
			+ "senderQueue.hardLimit";

	public static final String SYSPROP_AGENT_CUSTOM_APPSERVER_NAME = APM_AGENT_PREFIX
			+ "custom.appserver.name";
	public static final String SYSPROP_APPSERVER_USES = APM_AGENT_PREFIX + "appServer.uses";
	public static final String SYSPROP_APPSERVER_CLASSIFICATIONS = APM_AGENT_PREFIX + "appServer.classifications";
	public static final String SYSPROP_APPSERVER_TAGS = APM_AGENT_PREFIX + "appServer.tags";

	// OS container type
	public static final String OSCONTAINER_DOCKER_TYPE = "docker";
	public static final String SYSPROP_AGENT_OS_CONTAINER_TYPE = APM_AGENT_PREFIX + "osContainerType";
	public static final String SYSPROP_AGENT_OS_CONTAINER_ID = APM_AGENT_PREFIX + "osContainerId";

	// OSB system properties
	// The property to enable or disable agent on OSB 11g environment
	public static final String SYSPROP_AGENT_OSB11G_ENABLED = APM_AGENT_PREFIX + "osb11g.enabled";

	// Determine if additional instanceinfo XML shall get generated for OSB 
	public static final String DISABLE_ADDITIONAL_INSTANCE_INFO = APM_AGENT_PREFIX + "disableAdditionalInstanceInfo";

	// Determine if the instrumentation should strip numeric identifiers from SQL statements
	public static final String SYSPROP_AGENT_JDBC_MASk_NUMERIC_IDS = APM_AGENT_PREFIX + "maskNumericIds";
	
	// Enables agent resource management
	public static final String SYSPROP_AGENT_RESOURCE_MGMT = APM_AGENT_PREFIX + "resourceMgmt.enable";
	
	/**
	 * Convenience method to read an agent property. The value is looked up in
	 * this order:
	 * <ul>
	 * <li/> the simulator JVM context, if one is set for the current thread
	 * <li/> the JVM system properties
	 * <li/> the agent startup properties file (AgentStartup.properties)
	 * <li/> the environment, if still unset or an unresolved '@...@' placeholder
	 * </ul>
	 * A registered property provider overrides any of these when it has a value.
	 * The result is trimmed.
	 * 
	 * @param propertyName
	 * @return the property value, or null if not set
	 */
	public static String getProperty(String propertyName) {
		// Resolution order: simulator context, then system property, then the cached startup file,
		// then the environment. Each later source is consulted only while the value is still null.
		// The environment is also consulted when the value is an unresolved "@...@" placeholder. A
		// registered provider is applied last and wins over all of them.
		String value = null;

		// Allow agent to *optionally* use the simulator property, if available.
		IJVMContext context = getSimulatorJVMContext();
		IPropertyProvider propertyProvider;
		if (context != null) {
			value = context.getPropertyValue(propertyName);
			// Inside a simulator context the provider is read from that context's property slot,
			// not from the static field. Each simulated JVM can therefore carry its own provider.
			propertyProvider = (IPropertyProvider) context.getPropertyReference(GlobalDefinitions.PROPERTY_PROVIDER);
		}
		else {
			// Outside a simulator context the single static provider applies to every thread.
			propertyProvider = m_propertyProvider;
		}

		if (value == null) {
			value = System.getProperty(propertyName);
		}
		if (value == null) {
			Properties properties = getAgentStartupProperties();
			value = properties.getProperty(propertyName);
		}
		// A value that both starts and ends with '@' is treated as an unreplaced template token.
		// It is replaced by the environment variable of the same name, which may itself be null. A
		// single "@" also matches this test.
		if (value == null || (value.startsWith("@") && value.endsWith("@"))) {
			value = System.getenv(propertyName);
		}
		// NOTE: the overwrite logic here is VERY sensitive. Test cautiously.
		if (propertyProvider != null) {
			String providerValue = propertyProvider.getProperty(propertyName);
			if (providerValue != null) {
				value = providerValue;
			}
		}
		// Trimming happens after all sources are merged, so "  5 " from any source parses as 5 in
		// the typed getters. A whitespace-only value becomes "" rather than null, and the default
		// is not applied to it.
		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	/**
	 * Mirrors the lookup in getProperty: within a simulator context the provider is stored per
	 * context, otherwise it replaces the global provider. Passing null clears whichever slot
	 * applies.
	 */
	public static void registerPropertyProvider(IPropertyProvider provider) {
		IJVMContext context = getSimulatorJVMContext();
		if (context != null) {
			context.setPropertyReference(GlobalDefinitions.PROPERTY_PROVIDER, provider);
		}
		else {
			m_propertyProvider = provider;
		}
	}

	/**
	 * Callbacks are held through weak references, so registering does not keep a listener alive.
	 * Entries whose referent has been collected stay in the list and are skipped when signalled.
	 */
	private static final ConcurrentMap<String, List<WeakReference<IPropertyUpdate>>> m_propertyUpdateCallbacks = new ConcurrentHashMap<String, List<WeakReference<IPropertyUpdate>>>();

	public static void registerForValueUpdate(String propertyName, IPropertyUpdate callback) {
		List<WeakReference<IPropertyUpdate>> list = m_propertyUpdateCallbacks.get(propertyName);
		if (list == null) {
			list = new ArrayList<WeakReference<IPropertyUpdate>>();
			// putIfAbsent may lose to a concurrent registration for the same name. The list is
			// therefore fetched again so that both threads add to the same list, and the local one
			// is dropped.
			m_propertyUpdateCallbacks.putIfAbsent(propertyName, list);
			list = m_propertyUpdateCallbacks.get(propertyName); // use the list that won a concurrent insert
		}
		// All access to a callback list is synchronized on the list itself. ArrayList is not
		// thread-safe, and signalling iterates the same list.
		synchronized (list) {
			boolean found = false;
			for (WeakReference<IPropertyUpdate> wr : list) {
				IPropertyUpdate cb = wr.get();
				// Duplicate detection uses identity, so registering the same object twice for a
				// name adds it only once. An equal but distinct object is added again.
				if (cb != null && cb == callback) {
					found = true;
					break;
				}
			}
			if (!found) {
				list.add(new WeakReference<IPropertyUpdate>(callback));
			}
		}
	}

	/**
	 * Notifies every live callback registered for the name, while holding the list lock. A
	 * callback that registers for the same name from another thread will block until the
	 * notification loop finishes. A name with no registrations is a no-op.
	 */
	public static void signalPropertyValueChange(String propertyName) {
		List<WeakReference<IPropertyUpdate>> list = m_propertyUpdateCallbacks.get(propertyName);
		if (list != null) {
			synchronized (list) {
				// Each callback has its own try block, so one callback throwing does not stop
				// notification of the callbacks after it. ThreadDeath is rethrown so that thread
				// termination is not swallowed; every other Throwable is discarded.
				for (WeakReference<IPropertyUpdate> wr : list) {
					IPropertyUpdate callback = wr.get();
					if (callback != null) {
						try {
							callback.updatedProperty(propertyName);
						}
						catch (ThreadDeath td) {
							throw td;
						}
						catch (Throwable e) {
							// ignore exceptions
						}
					}
				}
			}
		}
	}

	/**
	 * Path of the agent startup properties file, set when the file is first read.
	 */
	private static String s_pathToPropertyFile = null;

	/**
	 * Returns null until getAgentStartupProperties has run at least once.
	 */
	public static String getPathToStartupPropertyFile() {
		return s_pathToPropertyFile;
	}

	/**
	 * Centralized method to find and read the main agent properties file. If
	 * this method is called more then once, the second and later calls will not
	 * have any effect because it is cached.
	 * 
	 * @return Properties read from the agent startup properties file.
	 */
	private static Properties getAgentStartupProperties() {
		// This is a lazy load without locking. Two threads arriving first may each read the file
		// and set the field, and the last write wins. The field is volatile, so readers see a
		// fully assigned reference.
		if (propertiesFromFile == null) {
			// Avoid generating trace message here - it will get into an infinite loop
			
			// Find the agent startup property file in the configured config directory
			String pathToConfigDir = System.getProperty(SYSPROP_AGENT_CONFIG_DIR);
			// An unset or empty configDir system property falls back to the "config" directory
			// under the agent install directory. Only System.getProperty is consulted here, never
			// getProperty, because getProperty calls this method.
			if (pathToConfigDir == null || pathToConfigDir.isEmpty()) {
				// Fall back to the 'config' directory of the agent installation
				pathToConfigDir = FileUtil.appendPath(DirectoryLocation.getAgentInstallDirectory(null), "config");
			}
			// The path is recorded before the file is read, so getPathToStartupPropertyFile
			// reports it even if reading yields nothing. It stays null until the first lookup
			// reaches this method.
			s_pathToPropertyFile = FileUtil.appendPath(pathToConfigDir, AGENT_PROPERTY_FILE_STARTUP);
			propertiesFromFile = PropertiesUtil.readProperties(s_pathToPropertyFile, null);
			// Always inject an entry if one doesn't already exist
			if (propertiesFromFile.getProperty(SYSPROP_PATH_TO_CREDENTIALS) == null) {
				String pathToCredentialsFile = FileUtil.appendPath(pathToConfigDir, AGENT_PROPERTY_FILE_CREDENTIALS);
				propertiesFromFile.setProperty(SYSPROP_PATH_TO_CREDENTIALS, pathToCredentialsFile);
			}
		}
		return propertiesFromFile;
	}

	/**
	 * The default is applied only when every source yields null. An empty string, including a
	 * whitespace-only value after trimming, is returned as is.
	 */
	public static String getProperty(String propertyName, String defaultValue) {
		String value = getProperty(propertyName);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	// Simulator contexts, inherited by child threads
	private static final InheritableThreadLocal<IJVMContext> _simulatorContext = new InheritableThreadLocal<IJVMContext>();
	private static final InheritableThreadLocal<IRequestContext> _requestContext = new InheritableThreadLocal<IRequestContext>();

	/**
	 * Sets both the simulator JVM context and request context for the current thread.
	 * 
	 * @param context
	 * @param reqcontext
	 */
	public static void setSimulatorContext(IJVMContext context, IRequestContext reqcontext) {
		// Passing null for either argument clears that slot for the current thread. It does not
		// remove the ThreadLocal entry.
		_simulatorContext.set(context);
		_requestContext.set(reqcontext);
	}

	public static void setSimulatorJVMContext(IJVMContext context) {
		_simulatorContext.set(context);
	}

	/**
	 * Indicates that the current thread is running within a simulator JVM context.
	 * 
	 * @return true if a simulator JVM context is set for the current thread
	 */
	public static boolean isSimulatedAgent() {
		// This is true only when a JVM context is set for the current thread. A request context
		// alone does not count.
		return _simulatorContext.get() != null;
	}

	/**
	 * Indicates whether the agent was started with the 'agentmain' type.
	 * 
	 * @return true if the agent type system property is 'agentmain'
	 */
	public static boolean isAgentmain() {
		// The comparison ignores case, so "AgentMain" also matches. An unset property yields
		// false.
		String agentType = System.getProperty(SYSPROP_AGENT_TYPE);
		if ("agentmain".equalsIgnoreCase(agentType)) {
			return true;
		}
		return false;
	}

	public static IJVMContext getSimulatorJVMContext() {
		return _simulatorContext.get();
	}

	public static IRequestContext getSimulatorRequestContext() {
		return _requestContext.get();
	}

	/**
	 * Removes only the JVM context. A request context set alongside it remains.
	 */
	public static void removeSimulatorJVMContext() {
		_simulatorContext.remove();
	}

	public static void removeSimulatorContext() {
		_simulatorContext.remove();
		_requestContext.remove();
	}
	/**
	 * The default is passed as a string so that a missing property parses cleanly. A present but
	 * unparsable value, including "", falls back to the default and logs a warning. Out-of-range
	 * values also fall back, for example "9999999999" for getInt.
	 */
	public static long getLong(String propertyName, long defaultValue) {
		String longAsString = getProperty(propertyName, String.valueOf(defaultValue));
		long value;
		try {
			value = Long.parseLong(longAsString);
		}
		catch (NumberFormatException e) {
			value = defaultValue;
			Trace.getLogger().log(Level.WARNING,
					"Cannot parse value " + longAsString + " specified by " + propertyName + " - defaulting to " + defaultValue);
		}
		return value;
	}

	/**
	 * Same fallback rules as getLong. Double.parseDouble accepts forms such as "1e3" and "NaN", so
	 * those are not rejected.
	 */
	public static double getDouble(String propertyName, double defaultValue) {
		String doubleAsString = getProperty(propertyName, String.valueOf(defaultValue));
		double value;
		try {
			value = Double.parseDouble(doubleAsString);
		}
		catch (NumberFormatException e) {
			value = defaultValue;
			Trace.getLogger().log(Level.WARNING,
					"Cannot parse value " + doubleAsString + " specified by " + propertyName + " - defaulting to " + defaultValue);
		}
		return value;
	}

	/**
	 * Same fallback rules as getLong, within the int range.
	 */
	public static int getInt(String propertyName, int defaultValue) {
		String intAsString = getProperty(propertyName, String.valueOf(defaultValue));
		int value;
		try {
			value = Integer.parseInt(intAsString);
		}
		catch (NumberFormatException e) {
			value = defaultValue;
			Trace.getLogger().log(Level.WARNING,
					"Cannot parse value '" + intAsString + "' specified by " + propertyName + " - defaulting to " + defaultValue);
		}
		return value;
	}

	/**
	 * Same fallback rules as getLong. The accepted range is -32768 to 32767, so "40000" falls back
	 * to the default.
	 */
	public static short getShort(String propertyName, short defaultValue) {
		String shortAsString = getProperty(propertyName, String.valueOf(defaultValue));
		short value;
		try {
			value = Short.parseShort(shortAsString);
		}
		catch (NumberFormatException e) {
			value = defaultValue;
			Trace.getLogger().log(Level.WARNING,
					"Cannot parse value " + shortAsString + " specified by " + propertyName + " - defaulting to " + defaultValue);
		}
		return value;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true", ignoring case. Any other present value,
	 * such as "yes" or "1", yields false rather than the default, and no warning is logged.
	 */
	public static boolean getBoolean(String propertyName, boolean defaultValue) {
		String booleanAsString = getProperty(propertyName, String.valueOf(defaultValue));
		return Boolean.parseBoolean(booleanAsString);
	}
	
}
