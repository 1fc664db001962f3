/*
 * Connects the callbacks injected into application methods to agent actions, which are loaded
 * lazily for each application class loader. Instrumented code gets a placeholder monitor from
 * getMonitor and builds join points with createJoinPoint. It then calls preProcess and postProcess
 * around a method, or process at a single point. On first use, loadActionClass resolves the action
 * class named by the monitor type through an action class loader created for the application's
 * loader, and swaps it in for the no-op placeholder. Every dispatch is gated by the shared
 * ExcludeFlowWithinAction's suspend/resume state, so instrumented code reached from an action is
 * skipped. Action failures are counted and logged rather than thrown into the application, unless
 * the unit-test property is set.
 */
package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMBaseAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.actions.ActionUtils;
import oracle.apmaas.agent.instrumentation.actions.ExcludeFlowWithinAction;
import oracle.apmaas.agent.instrumentation.custom.CustomPointcutConfiguration;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.ActionClassLoader;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricRecord;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.instrumentation.util.FileUtil;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DelegatingMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.GatheredArgument;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.InstrumentationSupport;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.InstrumentationSupportBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.JoinPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.MonitorLocalHolder;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.PointcutHandlingInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.ValueHandlingInfo;

/**
 * All members are static, so the fields below are agent-wide state shared by every monitor and
 * thread; changing one affects every instrumented method at once.
 */
public final class APMInstrumentationSupport extends InstrumentationSupportBase {
    /**
     * Jar URLs searched by every ActionClassLoader created in loadActionClass; filled once by the
     * static initializer and left null if that initializer fails before its final assignment.
     */
    private static URL[] _wldfJarURLs = null;
    /**
     * Maps an application class loader to its action class loader; every read and write of this
     * map happens inside loadActionClass while holding the map's own lock.
     */
    private static WeakHashMap<ClassLoader, WeakReference<ClassLoader>> _agentClassLoaders = new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();
    /**
     * Single shared no-op action that each new non-exclusion monitor holds until its real action
     * is loaded; isActionLoaded compares against this exact instance, so it must not be swapped
     * for another DummyAction.
     */
    private static DiagnosticAction _dummyAction = new APMInstrumentationSupport.DummyAction();
    /**
     * Shared by every monitor and thread: its suspended state decides whether any action runs, and
     * it is also the action attached to monitors of type excludeFlowWithin.
     */
    private static ExcludeFlowWithinAction excludeCallAction =
      new ExcludeFlowWithinAction();

    /**
     * Written by catchThrowable with the most recent throwable the application caught while
     * actions were not suspended; each later recorded throwable overwrites it.
     */
    public static Throwable ut_latestMonitoredThrowable = null;

    /**
     * Shares the pre-processor's logger, so both write to one channel.
     */
    public static Logger LOGGER = AbstractFilterPreProcessor.logger;

    /**
     * Monitor type that receives the shared exclusion action instead of a lazily loaded one.
     */
    private static final String EXCLUDE_FLOW_WITHIN_ACTION_NAME =
      "excludeFlowWithin";

    /**
     * Set when the property is present with any value, even an empty one; it switches on the
     * INFO-level tracing of each dispatch done by the log helpers below.
     */
    public static boolean dumpWLDFSupportInfo =
      GlobalDefinitions.getProperty("oracle.apmaas.agent.wldf.dumpInfo") !=
      null;

    // during unit test, make sure action exceptions propagate to test
    private static boolean UNIT_TEST =
      GlobalDefinitions.getProperty("oracle.apmaas.agent.unitTest") != null;

    /**
     * Call-type labels passed only to the tracing helpers so log lines show which entry point ran.
     */
    private final static String PRE_PROCESS_TYPE = "preProcess";
    private final static String POST_PROCESS_TYPE = "postProcess";
    private final static String PROCESS_TYPE = "process";

    /**
     * isEntryPointEnabled handles a null value here by treating every entry point as enabled.
     */
    public static final InvocationHandler BASE_HANDLER =
      AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    static {
        // Builds the action jar list: first each file in the agent lib's action directory, then
        // optionally the path named by oracle.apmaas.agent.actions. If the action directory does
        // not exist, listFiles returns null and only the custom entry, if any, is used.
        try {
            ArrayList<URL> jarUrlList = new ArrayList<URL>(2);
            String libActionDirPath =
                FileUtil.appendPath(AgentClassLoader.getAgentLibDir(),
                                    "action");
            File libActionDir = new File(libActionDirPath);
            File[] actionJarFiles = libActionDir.listFiles();
            if (actionJarFiles != null) {
                // Every entry is added whatever its extension; a subdirectory becomes a directory
                // URL.
                for (File jarFile : actionJarFiles) {
                    jarUrlList.add(jarFile.toURI().toURL());
                    LogUtil.log(LOGGER, Level.INFO,
                                "WLDF actions located at " + jarFile.getPath(),
                                null);
                }
            }
            //also check if user passed oracle.apmaas.agent.actions as custom action directory
            String customActions =
                GlobalDefinitions.getProperty("oracle.apmaas.agent.actions");
            if (customActions != null) {
                jarUrlList.add(new File(customActions).toURI().toURL());
                LogUtil.log(LOGGER, Level.INFO,
                            "WLDF custom actions located at " +
                            customActions, null);
            }
            // Assigned only after all URLs are built, so a failure part-way leaves the field null
            // rather than partly filled.
            _wldfJarURLs = jarUrlList.toArray(new URL[jarUrlList.size()]);


        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable th) {
            LogUtil.log(LOGGER, Level.SEVERE,
                        "Failed to get list of WLDF Action URLs", th);
        }
    }

    /**
     * Minimal monitor created for each instrumented type: it stores at most one action in a fixed
     * one-slot array and ignores most configuration setters. Its type doubles as the action class
     * name that loadActionClass loads.
     */
    private static class PlaceholderDelegatingMonitor implements DelegatingMonitor {
        private final String type;
        private final Map<String, String> attributes;
        private DiagnosticAction[] diagnosticActions =
            new DiagnosticAction[1];

        /**
         * A type prefixed with pointcut- is looked up in the custom pointcut configuration; when
         * found, the configured action class name replaces the type and the configured attributes
         * become visible through getAttribute. An unknown pointcut- type, or any other type, is
         * kept as given with no attributes.
         */
        PlaceholderDelegatingMonitor(String type) {
            if(type != null && type.startsWith("pointcut-")) {
                CustomPointcutConfiguration.PointcutConfig pointcutConfig =CustomPointcutConfiguration.CUSTOM.getPointcutConfig(type);
                if(pointcutConfig != null) {
                    this.type = pointcutConfig.actionClassName;
                    this.attributes = pointcutConfig.attributes;
                }
                else {
                    this.type = type;
                    this.attributes = null;
                }
            }
            else {
                this.type = type;
                this.attributes = null;
            }
        }

        /**
         * Returns null for every name when no pointcut attributes were configured.
         */
        public String getAttribute(String attributeName) {
            return attributes == null ? null : this.attributes.get(attributeName);
        }
        public String[] getAttributeNames() {
            return attributes == null? null : this.attributes.keySet().toArray(new String[0]);
        }
        public String getDescription() { return null; }
        /**
         * Name and type both return the resolved action class name, which tracing and
         * loadActionClass read through getType.
         */
        public String getName() { return type; }
        public String getType() { return type; }
        public boolean isArgumentsCaptureNeeded() { return true; }
        public boolean isComponentScopeAllowed() {return true; }
        /**
         * Always reports enabled; setEnabled below does not change this.
         */
        public boolean isEnabled() {return true; }
        public boolean isEnabledAndNotDyeFiltered() {return true; }
        public boolean isServerScopeAllowed() { return true; }
        public void setAttribute(java.lang.String attributeName,
                                 java.lang.String attributeValue) {
        }
        public void setDescription(java.lang.String description) {
        }
        public void setEnabled(boolean enable) {}
        public void setName(java.lang.String name) {
        }

        public long getDyeMask() {
            return 0;
        }
        public boolean isDyeFilteringEnabled() {
            return false;
        }
        public void setDyeFilteringEnabled(boolean enable) {}
        public void setDyeMask(long dye_mask) {}

        /**
         * Only the first action is kept; a second add logs and is ignored, which is why
         * loadActionClass removes the placeholder before adding the loaded action.
         */
        public void addAction(DiagnosticAction action) {
            if (diagnosticActions[0] == null) {
                diagnosticActions[0] = action;
            } else {
                LogUtil.log(APMInstrumentationSupport.LOGGER, Level.SEVERE,
                            "Not expected to have more than one action per monitor. " +
                            "Existing action: " +
                            diagnosticActions[0].getType() +
                            " New action: " + action.getType() +
                            "New action will be ignored",
                            null);
            }
        }
        /**
         * Returns the live internal array, not a copy; loadActionClass and isActionLoaded rely on
         * seeing slot 0 change through this same reference.
         */
        public DiagnosticAction[] getActions() {
            return diagnosticActions;
        }
        public String[] getCompatibleActionTypes() {
            return null;
        }
        /**
         * Clears the single slot whatever action is passed in.
         */
        public void removeAction(DiagnosticAction action) {
            diagnosticActions[0] = null;
        }
        public String[] getIncludes() {
            return null;
        }
        public void setIncludes(String[] includes) {
        }
        public String[] getExcludes() {
            return null;
        }
        public void setExcludes(String[] excludes) {
        }
        public boolean isServerManaged() {
            return false;
        }
        public void setServerManaged(boolean serverManaged) {
        }

        @Override
        public String getDiagnosticVolume() {
            // Reports a fixed diagnostic volume of Off; the setter below ignores its argument.
            return "Off";
        }

        @Override
        public void setDiagnosticVolume(String diagnosticVolume) {

        }

        @Override
        public String getEventClassName() {
            return null;
        }

        @Override
        public Class getEventClass() {
            return null;
        }

        @Override
        public void setEventClassName(String eventClassName) {
        }
    }


    /**
     * Plain value holder for join point data passed in by instrumented code; it resolves no
     * classes and reports no gathered arguments or return value.
     */
    public static class SimpleJoinPoint implements JoinPoint {
        private ClassLoader loader;
        private String source;
        private String className;
        private String methodName;
        private String methodDesc;
        private int lineNum;
        private String callerClassName;
        private String callerMethodName;
        private String callerMethodDesc;
        private Map<String, PointcutHandlingInfo> pointcutHandlingInfoMap;
        private boolean isStatic;

        public SimpleJoinPoint(ClassLoader loader,
                               String source,
                               String className,
                               String methodName,
                               String methodDesc,
                               int lineNum,
                               String callerClassName,
                               String callerMethodName,
                               String callerMethodDesc,
                               Map<String, PointcutHandlingInfo> pointcutHandlingInfoMap,
                               boolean isStatic) {
            this.loader          = loader;
            this.source          = source;
            this.className       = className;
            this.methodName      = methodName;
            this.methodDesc      = methodDesc;
            this.lineNum         = lineNum;
            this.callerClassName = callerClassName;
            this.callerMethodName = callerMethodName;
            this.callerMethodDesc = callerMethodDesc;
            this.pointcutHandlingInfoMap = pointcutHandlingInfoMap;
            this.isStatic = isStatic;
        }

        public ClassLoader getClassLoader() { return loader; }
        public String getCallerClassName() { return callerClassName; }
        public String getCallerMethodDescriptor() { return callerMethodDesc; }
        public String getCallerMethodName() { return callerMethodName; }
        public String getClassName() { return className; }
        public GatheredArgument[] getGatheredArguments( String monitorType ) { return null; }
        public int getLineNumber() { return lineNum; }
        public String getMethodDescriptor() { return methodDesc; }
        public String getMethodName() { return methodName; }
        public String getModuleName() { return methodName; }
        public Map<String, PointcutHandlingInfo> getPointcutHandlingInfoMap() { return pointcutHandlingInfoMap; }
        public String getSourceFile() { return source; }
        public boolean isReturnGathered( String monitorType ) { return false; }
        public boolean isStatic() { return isStatic; }
    }



    /**
     * Join point built from the joinpoint class and the callee description.
     * On construction it tries to resolve the target class and the reflected
     * method or constructor; gathered arguments and return values are not supported.
     */
    public static class PlaceholderJoinPoint implements JoinPoint {

        /**
         * Default for each descriptive field; only className keeps it when a null name is passed,
         * since the other fields are assigned as given.
         */
        private static final String UNKNOWN = "Unknown"; //$NON-NLS-1$
        private ClassLoader classLoader = null;//ClassLoader of joinpoint class
        private Class joinpointClass = null;
        private Class targetClass = null;//target class determined from joinpointClass and className
        private String source = UNKNOWN;
        private String className = UNKNOWN;
        private String methodName = UNKNOWN;
        private String methodDesc = UNKNOWN;
        private String callerClassName = UNKNOWN;
        private String callerMethodName = UNKNOWN;
        private String callerMethodDesc = UNKNOWN;
        private int lineNum = 0;
        private Map<String, PointcutHandlingInfo> pointcutHandlingInfoMap = null;
        private boolean isStatic = true;
        private java.lang.reflect.Method method = null;

        public PlaceholderJoinPoint() {}
        /**
         * Resolution failures are logged at WARNING and leave targetClass, method and constructor
         * null, so construction does not throw except for ThreadDeath.
         */
        public PlaceholderJoinPoint( Class joinpointClass,
                                     String source,
                                     String className,
                                     String methodName,
                                     String methodDesc,
                                     int lineNum,
                                     String callerClassName,
                                     String callerMethodName,
                                     String callerMethodDesc,
                                     Map pointcutHandlingInfoMap,
                                     boolean isStatic) {
            this.joinpointClass = joinpointClass;
            if(joinpointClass != null) {
                this.classLoader = joinpointClass.getClassLoader();
            }
            this.source = source;
            // convert internal class name to binary name
            if(className != null) {
                // For example com/example/Foo$Bar becomes com.example.Foo$Bar, the form used by
                // Class.getName and Class.forName, which determineTargetClass relies on when
                // comparing and loading.
                this.className = className.replace('/', '.');
            }
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            this.lineNum = lineNum;
            this.callerClassName = callerClassName;
            this.callerMethodName = callerMethodName;
            this.callerMethodDesc = callerMethodDesc;
            this.pointcutHandlingInfoMap = pointcutHandlingInfoMap;
            this.isStatic = isStatic;
            try{
                determineMethodOrConstructor();//reflect method or constructor
            }  catch (ThreadDeath td) {
                throw td;
            } catch (Throwable th) {
                LogUtil.log(LOGGER, Level.WARNING,
                            " Failed to determineMethodOrConstructor:" +
                            " class=" + className + " " +
                            " methodName=" + methodName +
                            " methodDesc=" + methodDesc, th);
            }
        }

        public String getClassName() {
            return className;
        }

        public int getLineNumber() {
            return lineNum;
        }
        public String getMethodDescriptor() {
            return methodDesc;
        }
        public String getMethodName() {
            return methodName;
        }
        public String getCallerClassName() {
            return callerClassName;
        }
        public String getCallerMethodName() {
            return callerMethodName;
        }
        public String getCallerMethodDescriptor() {
            return callerMethodDesc;
        }
        public String getModuleName() {
            return UNKNOWN;
        }
        public String getSourceFile() {
            return source;
        }
        public boolean isReturnGathered(String monitorType) {
            return false;
        }

        public GatheredArgument[] getGatheredArguments(String monitorType) {
            return null;
        }
        public Map<String, PointcutHandlingInfo> getPointcutHandlingInfoMap() {
            return pointcutHandlingInfoMap;
        }
        public boolean isStatic() {
            return isStatic;
        }
        /**
         * Return the joinpoint class of this join point.
         * @return Class
         */
        public Class getJoinpointClass() {
            return joinpointClass;
        }

        /**
         * Return the target class of this join point.
         * @return Class
         */
        public Class getTargetClass() {
            return targetClass;
        }
        /**
          * Return the method of this join point as a reflection java.lang.reflect.Method.
          * @return Method
          */
        public java.lang.reflect.Method getMethod() {
            return method;
        }

        /**
         * Caller details are appended unless callerMethodName is the empty string; a null caller
         * name still appends them, printing null.
         */
        public String toString() {
            String callerInfo = "";
            if(!"".equals(callerMethodName)) {
                callerInfo = " ,callerClass=" + callerClassName +
                             " ,callerMethod=" + callerMethodName +
                             " ,callerMethodDesc" + callerMethodDesc;
            }
            return "calleeClass=" + className + " ,calleeMethod=" + methodName +
                   " ,calleeMethodDesc=" + methodDesc + " ,isStatic=" +
                   this.isStatic + callerInfo;
        }



        /**
         * Reflected constructor when this join point is a constructor.
         */
        private Constructor constructor = null;//for constructors.

        public Constructor getConstructor() {
            return constructor;
        }
        private static final String INIT_NAME = "<init>"; //$NON-NLS-1$
        /**
         * Determine java.lang.reflect.Method or Constructor
         */
        private void determineMethodOrConstructor() {
            // load targetClass which belongs to the joinpoint
            targetClass = determineTargetClass();
            if(targetClass != null) {
                if(INIT_NAME.equals(methodName)) {
                    constructor = ActionUtils.lookupConstructor(targetClass, ActionUtils.calculateMethodHash(methodName, methodDesc));
                }
                else {
                    method = ActionUtils.lookupMethod(targetClass, ActionUtils.calculateMethodHash(methodName, methodDesc));
                }
            }
        }
        /**
         * Reuses joinpointClass when its name equals className. Otherwise it loads className
         * without initializing it, through the joinpoint class's loader, or through the bootstrap
         * loader when joinpointClass is null. A load failure is logged and yields null.
         */
        private Class determineTargetClass(){
            Class targetClass = joinpointClass;
            if(joinpointClass == null || !className.equals(joinpointClass.getName())) {
                try {
                    targetClass = Class.forName(className, false, classLoader);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    LogUtil.log(LOGGER, Level.WARNING,
                                " Failed to get Class for class name: " + className, th);
                    return null;
                }
            }
            return targetClass;
        }
    }

    /**
     * No-op action held by a monitor until its real action is loaded; it supplies no entry point
     * or invocation handler.
     */
    public static class DummyAction extends APMAroundAction {
        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
        }
        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
        }

        @Override
        public InvocationHandler getInvocationHandler() {
            return null;
        }

        @Override
        public EntryPoint getEntryPoint() {
            return null;
        }
    };

    /**
     * Neither overload uses its class or loader arguments; each call builds a fresh placeholder
     * monitor. An excludeFlowWithin monitor gets the shared exclusion action, which isActionLoaded
     * already counts as loaded, so loadActionClass never instantiates one. Any other type gets the
     * placeholder, which is replaced on first use.
     */
    public static DiagnosticMonitor getMonitor(Class clz, String type) {

        DelegatingMonitor monitor =
            new PlaceholderDelegatingMonitor(type);

        try {
            DiagnosticAction action;
            if (EXCLUDE_FLOW_WITHIN_ACTION_NAME.equals(type)) {
                action = excludeCallAction;
            } else {
                action = _dummyAction;
            }
            ((PlaceholderDelegatingMonitor)monitor).addAction(action);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable th) {
            LogUtil.log(LOGGER, Level.WARNING,
                        " Failed to add action to monitor [" +
                        monitor.getType() + "]",
                        th);
        }
        return monitor;
    }

    /**
     *
     * get DiagnosticMonitor class with specified @param loader, @param className and @param type
     * @param loader ClassLoader of specified joinpoint class
     * @param className Class name of specified joinpoint class
     * @param type Type of monitor
     * @return
     */
    public static DiagnosticMonitor getMonitor(ClassLoader loader, String className, String type) {

        // Same result as the Class overload: loader and className are not consulted.
        DelegatingMonitor monitor =
            new PlaceholderDelegatingMonitor(type);

        try {
            DiagnosticAction action;
            if (EXCLUDE_FLOW_WITHIN_ACTION_NAME.equals(type)) {
                action = excludeCallAction;
            } else {
                action = _dummyAction;
            }
            ((PlaceholderDelegatingMonitor)monitor).addAction(action);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable th) {
            LogUtil.log(LOGGER, Level.WARNING,
                        " Failed to add action to monitor [" +
                        monitor.getType() + "]",
                        th);
        }
        return monitor;
    }

    /**
     * Create the JoinPoint
     *
     * @param loader
     * @param source
     * @param className
     * @param methodName
     * @param methodDesc
     * @param lineNum
     * @param pointcutHandlingInfoMap
     * @param isStatic
     * @return
     */
    public static JoinPoint createJoinPoint( ClassLoader loader,
                                             String source,
                                             String className,
                                             String methodName,
                                             String methodDesc,
                                             int lineNum,
                                             String callerClassName,
                                             String callerMethodName,
                                             String callerMethodDesc,
                                             Map<String, PointcutHandlingInfo> pointcutHandlingInfoMap,
                                             boolean isStatic ) {
        // Returns a SimpleJoinPoint, which does no reflection, unlike the Class overload below.
        return new SimpleJoinPoint(loader, source, className, methodName,
                                   methodDesc, lineNum, callerClassName, callerMethodName,
                                   callerMethodDesc, pointcutHandlingInfoMap, isStatic);
    }

    /**
     * Create the JoinPoint
     *
     * @param joinpointClass
     * @param source
     * @param className
     * @param methodName
     * @param methodDesc
     * @param lineNum
     * @param callerClassName
     * @param callerMethodName
     * @param callerMethodDesc
     * @param pointcutHandlingInfoMap
     * @param isStatic
     * @return
     */
    public static JoinPoint createJoinPoint( Class joinpointClass,
                                               String source,
                                               String className,
                                               String methodName,
                                               String methodDesc,
                                               int lineNum,
                                               String callerClassName,
                                               String callerMethodName,
                                               String callerMethodDesc,
                                               Map<String, PointcutHandlingInfo> pointcutHandlingInfoMap,
                                               boolean isStatic ) {
        // Returns a PlaceholderJoinPoint, which resolves the target class and reflected member
        // during construction, so this overload may trigger a class load.
        return new PlaceholderJoinPoint(joinpointClass, source, className, methodName,
                                     methodDesc, lineNum, callerClassName, callerMethodName,
                                     callerMethodDesc, pointcutHandlingInfoMap, isStatic);
    }

    /**
     * Has no effect; no dynamic join point is built here.
     */
    public static void createDynamicJoinPoint(LocalHolder holder) {
        // do nothing
    }

    /**
     * Combines the join point's text with the monitor type, which is the action class name; used
     * only in tracing messages.
     */
    private static String getStaticJPInfo(LocalHolder holder,
                                          MonitorLocalHolder monHolder) {
        return holder.jp.toString() + " Action: " +
               getActionClassName(monHolder.monitor);
    }

    /**
     * Records a Throwable caught in the user application, unless action
     * executions are currently suspended.
     *
     * @param th the Throwable received
     */
    public static void catchThrowable(Throwable th) {
        // Suspension is read first, so a throwable caught while executions are suspended, for
        // example inside an action's own code, is not recorded.
        boolean reportThrowable =
            !excludeCallAction.actionExecutionsSuspended();
        
        if(dumpWLDFSupportInfo) {
             LogUtil.log(LOGGER, Level.INFO, "application caught throwable: " + 
              th + " ,reported by agent: " + reportThrowable, null);
        }
        
        if (reportThrowable) {
            try {
                // Suspends while recording so that any instrumented code reached meanwhile is
                // ignored; finally always resumes.
                excludeCallAction.suspendActionExecutions();
                ut_latestMonitoredThrowable = th;
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable throwableProcessingProblem) {
                LogUtil.log(LOGGER, Level.SEVERE,
                            "Processing of throwable " + th + " failed",
                            throwableProcessingProblem);
            } finally {
                excludeCallAction.resumeActionExecutions();
            }
        }
    }

    /**
     * Dispatches a stateless action at a single point. Suspension is set before the cast and the
     * entry-point check, so instrumented code reached from those steps is skipped too. A monitor
     * whose action is not stateless fails the cast, which falls into the generic catch and is
     * logged like an action failure.
     */
    public static void process(LocalHolder holder) throws Throwable {
        MonitorLocalHolder monHolder =
          holder.monitorHolder[holder.monitorIndex];
        logStaticJPInfo(holder, monHolder, PROCESS_TYPE);
        // While suspended, the call comes from within an action or an excluded flow and is only
        // traced.
        if (excludeCallAction.actionExecutionsSuspended()) {
            logRuntimeExclusion(holder, monHolder);
        } else {
            DiagnosticAction action = loadActionClass(holder, monHolder);
            if (action != null) {
                InternalInstrumentationMetricRecord internalInstrumentationMetricRecord = null;
                try {
                    excludeCallAction.suspendActionExecutions();
                    APMStatelessAction statelessAction =
                        (APMStatelessAction)action;
                    boolean isEntryPointEnabled =
                        isEntryPointEnabled(statelessAction);
                    logRuntimeInfo(holder, isEntryPointEnabled, PROCESS_TYPE);

                    if (isEntryPointEnabled) {
                        // The metric record exists only when metrics are enabled; finally closes
                        // it only if it was created, passing no context.
                        if (InternalInstrumentationMetricCollector.enableInstrumentationMetric) {
                            internalInstrumentationMetricRecord =
                                    new InternalInstrumentationMetricRecord(action.getClass());
                            InternalInstrumentationMetricCollector.updatePostProcessStart(internalInstrumentationMetricRecord);
                        }
                        statelessAction.process(holder);
                    }
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    ObservationMetricCollector.incObservationFailureCount();
                    logActionFailedMessage(action, monHolder, th);
                    // Outside unit tests the failure stops here, so the instrumented application
                    // method continues normally.
                    if (UNIT_TEST) {
                        throw th;
                    }
                } finally {
                    excludeCallAction.resumeActionExecutions();

                    if (internalInstrumentationMetricRecord != null) {
                        InternalInstrumentationMetricCollector.updatePostProcessEnd(
                            internalInstrumentationMetricRecord, null);
                    }
                }
            } else {
                LogUtil.log(LOGGER, Level.SEVERE, "No action found for monitor [" +
                            monHolder.monitor.getType() + "].", null);
            }
        }
    }

    // Action failures are caught and logged so that they do not fail
    // the monitored application methods
    public static void preProcess(LocalHolder holder) throws Throwable {
        // Loads the action lazily and checks its entry point before suspending, so those steps run
        // unsuspended. Slot 0 of the monitor's states is read after applyActionStates and receives
        // the method arguments before the action sees it.
        MonitorLocalHolder monHolder =
          holder.monitorHolder[holder.monitorIndex];
        logStaticJPInfo(holder, monHolder, PRE_PROCESS_TYPE);
        if (!excludeCallAction.actionExecutionsSuspended()) {
            DiagnosticAction action = loadActionClass(holder, monHolder);
            if (action != null) {
                APMActionState actionState = null;
                try {
                    APMAroundAction aroundAction = (APMAroundAction)action;
                    boolean isEntryPointEnabled =
                        isEntryPointEnabled(aroundAction);
                    logRuntimeInfo(holder, isEntryPointEnabled, PRE_PROCESS_TYPE);

                    if (isEntryPointEnabled) {
                        excludeCallAction.suspendActionExecutions();
                        applyActionStates(holder);

                        /*
                         * set method arguments into APMActionState
                         */
                        actionState = (APMActionState)monHolder.states[0];
                        // Arguments are stored on the state object that postProcess later reads
                        // back from monHolder.states[0].
                        actionState.args = holder.args;

                        if (InternalInstrumentationMetricCollector.enableInstrumentationMetric) {
                            actionState.metricRecord =
                                    new InternalInstrumentationMetricRecord(action.getClass());
                            InternalInstrumentationMetricCollector.updatePreProcessStart(actionState.metricRecord);
                        }
                        aroundAction.preProcess(holder, actionState);
                    }
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    ObservationMetricCollector.incObservationFailureCount();
                    logActionFailedMessage(action, monHolder, th);

                    if (UNIT_TEST) {
                        throw th;
                    }
                } finally {
                    // Suspension is left in place for the exclusion action, so every instrumented
                    // call made inside the excluded method is skipped until postProcess resumes in
                    // its finally block.
                    if (!(action instanceof ExcludeFlowWithinAction)) {
                        excludeCallAction.resumeActionExecutions();
                    }
                    if (actionState != null) {
                        InternalInstrumentationMetricCollector.updatePreProcessEnd(actionState.metricRecord);
                    }
                }
            } else {
                LogUtil.log(LOGGER, Level.SEVERE, "No action found for monitor [" +
                            monHolder.monitor.getType() + "].", null);
            }
        } else {
            logRuntimeExclusion(holder, monHolder);
        }
    }

    // Action failures are caught and logged so that they do not fail
    // the monitored application methods
    public static void postProcess(LocalHolder holder) throws Throwable {
        MonitorLocalHolder monHolder =
          holder.monitorHolder[holder.monitorIndex];
        // Does not check the suspended flag itself; it runs whenever an action is loaded and
        // monHolder.states is non-null, which is what lets the exclusion action end its own
        // suspension.
        logStaticJPInfo(holder, monHolder, POST_PROCESS_TYPE);
        DiagnosticAction[] actions = monHolder.actions;
        if (!isActionLoaded(actions)) {
            // monHolder.actions has not been initialized; use the action stored in the monitor instead.
            actions =
                    ((PlaceholderDelegatingMonitor)monHolder.monitor).getActions();
        }
        if (isActionLoaded(actions)) {
            DiagnosticAction action = actions[0];
            // With no states array there is no action state to finish, so the call is only traced.
            if (monHolder.states != null) {
                APMActionState actionState = null;
                try {
                    excludeCallAction.suspendActionExecutions();

                    APMAroundAction aroundAction = (APMAroundAction)action;
                    logRuntimeInfo(holder, true, POST_PROCESS_TYPE);

                    actionState = (APMActionState)monHolder.states[0];
                    InternalInstrumentationMetricCollector.updatePostProcessStart(actionState.metricRecord);

                    // Counts the application's own failure before handing the throwable to the
                    // action.
                    if(holder.th != null) {
                        ObservationMetricCollector.incApplicationFailureCount();
                    }
                    aroundAction.postProcess(holder, actionState, holder.th);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    ObservationMetricCollector.incObservationFailureCount();
                    logActionFailedMessage(action, monHolder, th);
                    if (UNIT_TEST) {
                        throw th;
                    }
                } finally {
                    // Always resumes, which also ends the suspension the exclusion action left on
                    // in preProcess.
                    excludeCallAction.resumeActionExecutions();
                    if (actionState != null && actionState.metricRecord != null) {
                        InternalInstrumentationMetricCollector.updatePostProcessEnd(actionState.metricRecord,
                                                                                    actionState.context);
                    }
                }
            } else {
                logRuntimeExclusion(holder, monHolder);
            }
        } else {
            // The missing-action error is logged only when executions are not suspended.
            if (!excludeCallAction.actionExecutionsSuspended()) {
                LogUtil.log(LOGGER, Level.SEVERE,
                            "No action found for monitor [" + monHolder.monitor.getType() +
                            "].",
                            null);
            }
        }
    }

    /**
     * Determine whether the entry point is enabled for processing.<br>
     *
     * If the base invocation handler is not available <code>true</code> is returned.<br>
     * If the action is a configuration action <code>true</code> is returned.<br>
     * Otherwise <code>BaseInvocationHandler.isEntryPointEnabled(action.getEntryPoint())</code>
     * is returned
     * @param action APMBaseAction
     * @return whether the entry point is enabled for processing
     */
    private static boolean isEntryPointEnabled(APMBaseAction action) {

        // Without the base handler every entry point counts as enabled; a STARTUP entry point
        // returns early and skips the FINE log line.
        if (BASE_HANDLER == null) {
            if(EntryPoint.STARTUP.equals(action.getEntryPoint())) {
                return true;
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LogUtil.log(LOGGER, Level.FINE,
                            "BaseInvocationHandler not found for action:" +
                            action +
                            " can't determine if entry point enabled.  Defaulting to enabled.",
                            null);
            }
            return true;
        }

        // A configuration action runs whatever the handler decides for its entry point.
        return action.isConfigurationAction() ||
               BASE_HANDLER.isEntryPointEnabled(action.getEntryPoint());
    }


    private static void logActionFailedMessage(DiagnosticAction action,
                                               MonitorLocalHolder monHolder,
                                               Throwable t) {
        LogUtil.log(LOGGER, Level.SEVERE,
                    "Action [" + getActionClassName(action) + "] failed " +
                    "for monitor [" + monHolder.monitor.getType() + "].", t);
    }

    private static void logRuntimeExclusion(LocalHolder holder,
                                            MonitorLocalHolder monHolder) {
        if (dumpWLDFSupportInfo) {
            LogUtil.log(LOGGER, Level.INFO,
                        "ignoring this execution of " +
                        getStaticJPInfo(holder, monHolder) +
                        " because it was either triggered from our actions, or from a method that was explicitly excluded " +
                        "via the 'excludeFlowWithin' property, or this is an excludeFlowWith action and this is an inner exclude. " +
                        "Action class for this execution: " +
                        getActionClassName(monHolder.monitor), null);
        }
    }

    private static void logStaticJPInfo(LocalHolder holder,
                                        MonitorLocalHolder monHolder,
                                        String callType) {

        if (dumpWLDFSupportInfo) {
            LogUtil.log(LOGGER, Level.INFO,
                        "APMInstrumentationSupport " + callType + " called for: " +
                        getStaticJPInfo(holder, monHolder), null);
        }
    }

    private static void logRuntimeInfo(LocalHolder holder,
                                       boolean isProbeEnabled,
                                       String callType) {
        if (dumpWLDFSupportInfo) {
            ActionUtils.dumpRuntimeInfo(holder, LOGGER, callType,
                                        isProbeEnabled);
        }
    }

    private static String getActionClassName(DiagnosticAction action) {
        String actionName = null;
        if (action != null) {
            actionName = action.getClass().getName();
        }
        return actionName;
    }

    private static String getActionClassName(DiagnosticMonitor monitor) {
        return monitor.getType();
    }

    /**
     * Double-checked lazy load. The fast path reads slot 0 of the monitor's live action array.
     * Under the monitor's lock the same array is checked again, so two threads reaching a fresh
     * monitor load the class only once. Returns null when loading fails outside unit tests, and
     * process and preProcess report that as no action found.
     */
    private static DiagnosticAction loadActionClass(LocalHolder holder,
                                                    MonitorLocalHolder monHolder) throws Throwable {

        DiagnosticMonitor monitor = monHolder.monitor;
        DiagnosticAction[] actions =
            ((PlaceholderDelegatingMonitor)monitor).getActions();
        if (isActionLoaded(actions)) {
            return actions[0];
        }

        synchronized (monitor) {
            DiagnosticAction action = null;
            if (isActionLoaded(actions)) {
                action = actions[0];
            } else {
                try {

                    // The action loader is keyed by the class loader of the instrumented class, so
                    // each application loader gets its own action classes.
                    ClassLoader loader =
                        ActionUtils.getJoinpointClassLoader(holder);

                    if(dumpWLDFSupportInfo) {
                        LogUtil.log(LOGGER, Level.INFO,
                                    "application classloader for: " +
                                    ActionUtils.getJoinpointClass(holder).toString() +
                                    " is " + getClassloaderInfo(loader),
                                    null);
                    }

                    // create one action classloader per application classloader if needed
                    String actionClassName = getActionClassName(monitor);
                    ClassLoader agentLoader = null;
                    // One action loader is kept per application class loader; keys and values are
                    // weak, as the action loader's parent is the key, so an undeployed
                    // application's loader can still be collected.
                    synchronized (_agentClassLoaders) {
                        WeakReference<ClassLoader> agentLoaderReference = _agentClassLoaders.get(loader);
                        // A cleared weak value is treated like a missing entry, so a collected
                        // action loader is recreated on the next load.
                        agentLoader = agentLoaderReference == null ? null : agentLoaderReference.get();
                        if (agentLoader == null) {
                            // With this property set, the thread's context loader is cached for
                            // this application loader instead of a new action loader, and the jar
                            // list is not used.
                            if(GlobalDefinitions.getProperty("oracle.apmaas.agent.classloader.useThreadCL") != null) {
                                agentLoader = Thread.currentThread().getContextClassLoader();
                            }
                            else {
                                // Each new action loader searches the shared jar list and is given
                                // the application loader as its parent.
                                agentLoader =
                                        new ActionClassLoader(_wldfJarURLs, loader);
                            }
                            _agentClassLoaders.put(loader, new WeakReference<ClassLoader>(agentLoader));
                            if(dumpWLDFSupportInfo) {
                                LogUtil.log(LOGGER, Level.INFO,
                                            "loading [" + actionClassName +
                                            "] using " +
                                            "(just created) WLDF loader " +
                                            getClassloaderInfo(agentLoader),
                                            null);
                            }
                            
                        } else if (dumpWLDFSupportInfo) {
                            LogUtil.log(LOGGER, Level.INFO,
                                        "loading [" + actionClassName + "] using " +
                                        "(previously created) WLDF loader " +
                                        getClassloaderInfo(agentLoader),
                                        null);
                        }
                    }

                    // The class is initialized on load and created through its no-arg constructor,
                    // so an action class needs one accessible from here.
                    Class actionClass =
                        Class.forName(actionClassName, true, agentLoader);
                    action = (DiagnosticAction)(actionClass.newInstance());
                    action.setDiagnosticMonitor(monitor);

                    ((PlaceholderDelegatingMonitor)monitor).removeAction(_dummyAction);
                    ((PlaceholderDelegatingMonitor)monitor).addAction(action);

                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    LogUtil.log(LOGGER, Level.SEVERE,
                                "Failed to initialize action for monitor [" +
                                monitor.getType() + "]", th);
                    if (UNIT_TEST) {
                        throw th;
                    }
                }
            }
            return action;
        }
    }

    /**
     * Formats a loader and its parent for tracing, printing null for the bootstrap loader or a
     * missing parent.
     */
    private static String getClassloaderInfo(ClassLoader loader) {
        ClassLoader parent = (loader == null ? null : loader.getParent());
        return (loader == null ? "null" : loader.toString()) +
               " parent = " +
               (parent == null ? "null" : parent.toString());
    }

    private static boolean isActionLoaded(DiagnosticAction[] actions) {
        // loaded once the first element holds an action other than the placeholder
        return (actions != null && actions.length > 0 && actions[0] != null &&
                actions[0] != _dummyAction);
    }

    /**
     * Lets other classes in this package suspend all actions through the shared exclusion action.
     */
    static void suspendActionExecutions() {
        excludeCallAction.suspendActionExecutions();
    }

    /**
     * This factory and the next two return null, so no handling info or map is built by this
     * class.
     */
    public static PointcutHandlingInfo createPointcutHandlingInfo(ValueHandlingInfo classValueHandlingInfo, ValueHandlingInfo returnValueHandlingInfo, ValueHandlingInfo[] argumentValueHandlingInfo) {
        return null;
    }

    public static ValueHandlingInfo createValueHandlingInfo(String name, String rendererClassName, boolean sensitive, boolean gathered) {
        return null;
    }

    public static Map makeMap(String[] names, PointcutHandlingInfo[] infos) {
        return null;
    }

    /**
     * The sensitive-value helpers delegate unchanged to InstrumentationSupport.
     */
    public static Object[] toSensitive(Object[] values){
        return InstrumentationSupport.toSensitive(values);
    }

    public static Object[] toSensitive(int size){
        return InstrumentationSupport.toSensitive(size);
    }

    public static boolean isSensitiveArray(Object[] values){
        return InstrumentationSupport.isSensitiveArray(values);
    }
}
