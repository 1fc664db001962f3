/*
 * Acts as a ClassFileTransformer that instruments classes. transform hands the class name, bytes
 * and loader to the inherited preProcessGeneric, and weaveClass runs the WLDF instrumentor engine
 * on the bytes. The engine is built lazily from Config's pointcut specifications and a fixed set
 * of settings. A build is attempted whenever weaveClass or wouldClassBeInstrumented finds the
 * engine missing, and each attempt also signals agent startup. Weave durations can be recorded per
 * class when a property enables it.
 */
package oracle.apmaas.agent.instrumentation;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.metrics.WeaveProcessingMetrics;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.InstrumentationEngineConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.InstrumentorEngineBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

public class WldfFilterPreProcessor extends AbstractFilterPreProcessor implements ClassFileTransformer, InstrumentationEngineConstants {

    private static final String ENGINE_NAME = "ApmWldfEngine";
    private static final String WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY = "oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentor.ClassInfoMapMaxSize";
    /**
     * Stays null until initializeWeaver succeeds, and each null check triggers another build
     * attempt.
     */
    private InstrumentorEngineBase weaver;

    /**
     * Enabled when the property is present at all, whatever its value. weaveClass can turn it off
     * again based on the metrics result.
     */
    public static boolean weaveTimeMetricsEnabled;

    static {
        weaveTimeMetricsEnabled = (GlobalDefinitions.getProperty("oracle.apmaas.agent.wldf.dumpWeaveTime") != null);
    }

    /**
     * Defaults to true when the property is unset. Any other value, including "TRUE", turns frame
     * computation off because the comparison is exact.
     */
    private static boolean v16ComputeFrames = "true".equals(GlobalDefinitions.getProperty("oracle.apmaas.agent.wldf.v16ComputeFrames", "true"));

    private void initializeWeaver() {
        try {
            MonitorSpecificationBase[] monSpecs = Config.readPointcutProperties();
            Properties settings = new Properties();
            settings.setProperty("SupportClassName", APMInstrumentationSupport.class.getName());
            settings.setProperty("ThrowableCaptured", "true");
            settings.setProperty("UseLocalHolder", "ALWAYS");
            settings.setProperty("SensitiveOptimize", "false");
            if (v16ComputeFrames) {
                LogUtil.log(logger, Level.INFO, "Initializing WLDF weaver with V1.6 frame computation enabled");
                settings.setProperty("V16ComputeFrames", "true");
            } else {
                settings.setProperty("V16ComputeFrames", "false");
            }
            // A value already given as a system property is kept. The default is written before
            // the engine is constructed.
            if (System.getProperty(WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY) == null) {
                System.setProperty(WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY, "100000");
            }
            // Hot-swap settings are added only for an agentmain start.
            if (GlobalDefinitions.isAgentmain()) {
                settings.setProperty("AllowHotswap", "true");
                settings.setProperty("HotSwapWithNoAux", "true");
            }
            weaver = new InstrumentorEngineBase(ENGINE_NAME, monSpecs, settings);
        } catch (Exception ex) {
            // Any failure leaves weaver null, so classes pass through unchanged and the next call
            // tries again.
            LogUtil.log(logger, Level.SEVERE, "Failed to initialize WLDF weaver", ex);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] bytes) {
        // The class being redefined and its protection domain are not passed on.
        return preProcessGeneric(className, bytes, loader);
    }

    public boolean wouldClassBeInstrumented(Class clazz) {
        if (weaver == null) {
            try {
                // After an attach, loaded classes are checked here before any class reaches
                // preProcessInternal, so logging is set up first.
                initializeLogger();
            } catch (IOException e) {
            }
            // Reached even when logging setup threw, so a logging failure does not stop the weaver
            // build.
            initializeWeaver();
            // signal agent startup once the weaver initialization was attempted
            AgentSignalSender.signalAgentStartup();
        }
        boolean wouldBeInstrumented = false;
        try {
            wouldBeInstrumented = weaver.wouldClassBeInstrumented(clazz);
        } catch (Exception e) {
            wouldBeInstrumented = false;
        }

        return wouldBeInstrumented;
    }

    @Override
    protected byte[] weaveClass(String className, byte[] bytecode, ClassLoader loader) {
        // The input bytes are the result whenever no weaver exists.
        byte[] newBytecode = bytecode;
        if (weaver == null) {
            initializeWeaver();
            // signal agent startup once the weaver initialization was attempted
            AgentSignalSender.signalAgentStartup();
        }
        if (weaver != null) {
            long startTime = 0;
            if (weaveTimeMetricsEnabled) {
                startTime = System.currentTimeMillis();
            }
            newBytecode = weaver.instrumentClass(loader, className, bytecode);
            // startTime is 0 when timing was off at the start, so no bogus duration is recorded
            // if the flag changes meanwhile.
            if (weaveTimeMetricsEnabled && startTime != 0) {
                boolean weaved = wasClassWeaved(bytecode, newBytecode);
                // The metrics registry's answer becomes the new flag, so it can stop timing for
                // all later classes.
                weaveTimeMetricsEnabled = WeaveProcessingMetrics.registerWeaveTime(className, System.currentTimeMillis() - startTime, weaved);
            }
        }
        return newBytecode;
    }

}
