/*
 * A ClassFileTransformer that weaves the custom pointcut monitors into classes as they load.
 * transform hands each class to the inherited preProcessGeneric. weaveClass, overriding the
 * parent's method, builds the engine on its first call from CustomPointcutConfiguration.CUSTOM,
 * using its monitor specs and global patterns. Initialization is tried once. If it gives no
 * engine, transform returns null from then on, which the platform treats as leaving the class
 * unchanged.
 */
package oracle.apmaas.agent.instrumentation.custom;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.APMInstrumentationSupport;
import oracle.apmaas.agent.instrumentation.AbstractFilterPreProcessor;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.metrics.WeaveProcessingMetrics;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.InstrumentationEngineConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.InstrumentorEngineBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

public class CustomTransformer extends AbstractFilterPreProcessor implements ClassFileTransformer, InstrumentationEngineConstants {
	
	private static final String ENGINE_NAME = "ApmWldfEngine_Custom"; 
	/**
	 * System property read by the weaving library; set below only when the user has not set it.
	 */
	private static final String WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY = "oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentor.ClassInfoMapMaxSize";	
	
	private InstrumentorEngineBase weaver;
	/**
	 * Set when the first initialization attempt ends, whether it succeeded or not, so
	 * initialization never reruns.
	 */
	private boolean initializeWeaverProcessed = false;
	/**
	 * Turned on by the presence of the property. It can be turned off later by the result of
	 * registerWeaveTime.
	 */
	public static boolean weaveTimeMetricsEnabled = GlobalDefinitions.getProperty("oracle.apmaas.agent.wldf.dumpWeaveTime") != null;
	
	//If true, the WLDF bytecode manipulation library will recompute the stack map frames.
	private static boolean v16ComputeFrames = GlobalDefinitions.getBoolean("oracle.apmaas.agent.wldf.v16ComputeFrames", true);
	
	/**
	 * Instantiate weaver. This initialization is attempted only once, on the first weaveClass() call. 
	 */
	
	private void initializeWeaver()
	{
		try
		{
			MonitorSpecificationBase [] monSpecs = CustomPointcutConfiguration.CUSTOM.readPointcutProperties();
			// Null means the read failed and empty means no pointcuts; either way no engine is
			// built, but the finally block still marks the attempt as done.
			if(monSpecs == null || monSpecs.length == 0) 
				return;
			
			// Weaver engine settings.
			Properties settings = new Properties();
		
			// Support class that the woven code calls into.
			settings.setProperty("SupportClassName", 
	                            APMInstrumentationSupport.class.getName());
			
			settings.setProperty("ThrowableCaptured", "true");
		
			settings.setProperty("UseLocalHolder", "ALWAYS");
		
			settings.setProperty("SensitiveOptimize", "false");
			
			if (v16ComputeFrames) {
			    LogUtil.log(logger, Level.INFO, "Initializing WLDF weaver with V1.6 frame computation enabled");
			    settings.setProperty("V16ComputeFrames", "true");
			}
			else
			    settings.setProperty("V16ComputeFrames", "false");
		
			// Default the weaver's class info map max size to 100,000 unless it is already set.
			if(System.getProperty(WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY) == null)
				System.setProperty(WLDF_CLASS_INFO_MAP_MAX_SIZE_SYSTEM_PROPERTY_KEY, "100000");
			
			// The engine and its global patterns come from the same read of the configuration, so
			// they stay in step.
			this.weaver = new InstrumentorEngineBase(ENGINE_NAME, monSpecs, settings); 
			this.weaver.setIncludePatterns(CustomPointcutConfiguration.CUSTOM.globalInclude);
			this.weaver.setExcludePatterns(CustomPointcutConfiguration.CUSTOM.globalExclude);

		}
		catch(Exception e) {
			LogUtil.log(logger, Level.SEVERE, "Failed to initialize WLDF weaver", e);
		} finally {
			initializeWeaverProcessed = true;
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> redef,
			ProtectionDomain prot, byte[] bytes) 
	{
		
		// Once initialization has been tried and failed, classes skip the pre-processor entirely.
		if(this.weaver == null && initializeWeaverProcessed) {
			return null;
		}
		
		return preProcessGeneric(className, bytes, loader);
	}
	
	/*
	 * The weaver is lazily initialized inside this method, so weaver instantiation 
	 * is not handled elsewhere. The initialization is attempted only once. 
	 */
	
	@Override
	protected byte[] weaveClass(String className, byte[] bytecode, ClassLoader loader)
	{
		if (this.weaver == null && !initializeWeaverProcessed) {
			initializeWeaver();
		}
		
		byte[] newBytecode = null;
		
		if (this.weaver != null) {
			// The start time stays 0 when timing is off, and the check below then skips recording.
			long startTime = 0L;

			if (weaveTimeMetricsEnabled) {
				startTime = System.currentTimeMillis();
			}

			newBytecode = this.weaver.instrumentClass(loader, className, bytecode);
			if (weaveTimeMetricsEnabled && startTime != 0L) {
				boolean weaved = wasClassWeaved(bytecode, newBytecode);
				
				// The returned flag replaces the static one, so one false result stops timing for
				// all later classes.
				weaveTimeMetricsEnabled = WeaveProcessingMetrics.registerWeaveTime(
						className, (System.currentTimeMillis() - startTime), weaved);
			}
		}
		// Null when there is no engine, or when the engine returns null.
		return newBytecode;		
	}	
}
