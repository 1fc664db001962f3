/*
 * Reads the custom pointcut properties file and turns each entry into a MonitorSpecificationBase
 * for the instrumentation engine. readPointcutProperties on the CUSTOM instance clears the shared
 * state, finds the file, builds the global include and exclude patterns, and has updateConfigMap
 * parse the entries into PointcutConfig objects. It then passes each one to createMonitor, which
 * drops ignored or unparsable entries. Entries come in two forms:
 * "actionClass=[advice:]expression" lines, and "pointcut-<name>.<attribute>" lines grouped by
 * name. Only the grouped form is kept in pointcutConfigsMap for later lookup, so the getters
 * return data only after a successful read.
 */
package oracle.apmaas.agent.instrumentation.custom;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.AbstractFilterPreProcessor;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.InstrumentationEngineConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.PointcutExpression;

public class CustomPointcutConfiguration {

	/**
	 * BASE instances have no config map and read nothing; only CUSTOM parses the file.
	 */
	static enum TYPE {BASE, CUSTOM};
	/**
	 * Shares the pre-processor's logger, so messages from this class go to the same log.
	 */
	private static Logger logger = AbstractFilterPreProcessor.logger;

    public static final String DEFAULT_CUSTOM_POINTCUTS_FILE = "custom-pointcuts.properties";
	/**
	 * Single instance whose state CustomTransformer reads after calling readPointcutProperties.
	 */
	public static final CustomPointcutConfiguration CUSTOM = new CustomPointcutConfiguration(TYPE.CUSTOM);

	private final TYPE type;
	/**
	 * Null for BASE, so the getters below check for null before using it; keys keep the
	 * "pointcut-" prefix, e.g. "pointcut-orders".
	 */
	public final Map<String, PointcutConfig> pointcutConfigsMap;
	/**
	 * Global patterns set by the last read of the custom file and passed to the weaver; they stay
	 * null until a file is read.
	 */
	public String[] globalInclude = null;
	public String[] globalExclude = null;

    /**
     * Set true only at the end of a successful read, so getInitializedMonitors returns -1 before
     * that.
     */
    public volatile boolean initialized = false;
    public volatile int initializedMonitors = 0;
    public volatile Set<String> monitoredTechnologies = new HashSet<String>();

	/**
	 * A null type falls back to BASE.
	 */
	CustomPointcutConfiguration(TYPE type) {
		this.type = type == null ? TYPE.BASE : type;
		this.pointcutConfigsMap = this.type == TYPE.BASE ? null : new HashMap<String, PointcutConfig>();
	}

	public MonitorSpecificationBase[] readPointcutProperties()  {
		if(this.type == TYPE.BASE)
			return readBasePointcutProperties();
		else if(this.type == TYPE.CUSTOM)
			return readCustomPointcutProperties();
		else
			return null;
	}

	/**
	 * All failures end in the catch below, which returns null and leaves initialized false.
	 */
	private MonitorSpecificationBase[] readCustomPointcutProperties() {

	    // Resetting first means a second read never mixes with the first, and a failed read
	    // reports -1 monitors.
	    initialized = false;
	    initializedMonitors = 0;
	    monitoredTechnologies.clear();
	    pointcutConfigsMap.clear();

		Set<MonitorSpecificationBase> monSpecsSet = new HashSet<MonitorSpecificationBase>();
		Map<String, PointcutConfig> configMap = new HashMap<String, PointcutConfig>();
		// Filled by updateConfigMap from "ignorePointcuts-" keys; createMonitor skips any action
		// class that starts with one of these prefixes.
		Set<String> actionPrefixesToIgnore = new HashSet<String>();

		try {
			File f = null;
			String rootConfigDir = DirectoryLocation.getAgentRootConfigDirectory(logger);
			File rootConfigDirFile = rootConfigDir == null ? null : new File(rootConfigDir);
			File configDir = new File(DirectoryLocation.getAgentConfigDirectory(logger));
			String customPointcutPath = GlobalDefinitions.getProperty("oracle.apmaas.agent.custom.pointcuts");
			boolean ignoreDefaultExcludePattern = GlobalDefinitions.getBoolean("oracle.apmaas.agent.custom.pointcuts.ignore.default.exclude.pattern", false);

			// With no path property, the default file in the config directory is optional: if it
			// is absent, no monitors are built and an empty array is returned. If it is present
			// but unreadable, an exception is thrown.
			if(StringUtil.isEmpty(customPointcutPath)){
				f = new File(configDir, DEFAULT_CUSTOM_POINTCUTS_FILE);
				if(!f.exists() || !f.isFile()) {
					f = null;
				} else if (!f.canRead()) {
					throw new IllegalArgumentException("Custom pointcut file is found but it could not be read. Please make sure the file access permission is correct. [filePath=" + f.getAbsolutePath() + "]");
				}
			} else {
				// An explicit path is tried as given, then relative to the agent config directory,
				// then relative to the root config directory; the first readable file wins.
				f = new File(customPointcutPath);
				if(!f.exists() || !f.isFile() || !f.canRead()) {
					f = new File(configDir, customPointcutPath);
					if(!f.exists() || !f.isFile() || !f.canRead()) {
						f = new File(rootConfigDirFile, customPointcutPath);
						if(!f.exists() || !f.isFile() || !f.canRead())
							f = null;
					}
				}
				// This exception is caught below, so a bad explicit path gives a null result, not
				// an empty one.
				if(f == null)
					throw new IllegalArgumentException("Specified custom pointcut file could not be found or read. Please make sure the file path and access permission are correct."
							+ " [property=" + GlobalDefinitions.getProperty("oracle.apmaas.agent.custom.pointcuts") + "]" +
							"[value=" + customPointcutPath + "]");
			}

			if(f != null) {
			    LogUtil.log(logger, Level.INFO, "Reading custom pointcut file [file=" + f.getAbsolutePath() + "]");
				Properties userOverrideProps = PropertiesUtil.readProperties(f.getAbsolutePath(), logger);
				// File patterns are added to the built-in defaults unless the ignore flag is set.
				// For example, "exclude=com.a.*" gives the four default excludes plus com.a.*.
				// With no include key, the result is the empty default array, or null when
				// defaults are ignored.
				globalInclude = WldfPatternHelper.buildPattern(ignoreDefaultExcludePattern ? null : WldfPatternHelper.INCLUDE_PATTERNS, userOverrideProps.getProperty(PointcutConfig.INCLUDE_KEY));
				globalExclude = WldfPatternHelper.buildPattern(ignoreDefaultExcludePattern ? null : WldfPatternHelper.EXCLUDE_PATTERNS, userOverrideProps.getProperty(PointcutConfig.EXCLUDE_KEY));
				// Removed so that updateConfigMap does not read them as action-class entries.
				userOverrideProps.remove(PointcutConfig.INCLUDE_KEY);
				userOverrideProps.remove(PointcutConfig.EXCLUDE_KEY);

				updateConfigMap(configMap, userOverrideProps, actionPrefixesToIgnore);
			}

			MonitorSpecificationBase monSpec;
			// createMonitor returns null for ignored prefixes and unparsable expressions; such
			// entries add no monitor, attributes or technology.
			for(Entry<String, PointcutConfig> entry : configMap.entrySet()) {
				monSpec = createMonitor(entry, actionPrefixesToIgnore);
				if(monSpec != null) {
				    // Only attribute-style pointcuts are kept for getPointcutAttributes and
				    // getPointcutConfig lookups.
				    if(entry.getKey().startsWith(PointcutConfig.POINTCUT_KEY))
				        pointcutConfigsMap.put(entry.getKey(), entry.getValue());
					monSpecsSet.add(monSpec);
					monitoredTechnologies.add(getTechnology(entry.getValue().actionClassName));
				}
			}

            // Counts the specs the set holds, not the number of entries in the file.
            initializedMonitors = monSpecsSet.size();
            initialized = true;

			return monSpecsSet.toArray(new MonitorSpecificationBase[monSpecsSet.size()]);
		}
		catch(ThreadDeath t){
			throw t;
		}
		catch(Throwable t){
			LogUtil.log(logger, Level.SEVERE, "Unexpected error when reading pointcut configuration properties", t);
			return null;
		}
	}

	private MonitorSpecificationBase[] readBasePointcutProperties() {
		return null;
	}

	/**
	 * The key must include the prefix, e.g. "pointcut-orders". The result is the attribute map as
	 * parsed from the file, or null.
	 */
	public Map<String, String> getPointcutAttributes(String key){
		if(pointcutConfigsMap != null) {
			PointcutConfig config = pointcutConfigsMap.get(key);
			if(config != null)
				return config.attributes;
		}
		return null;
	}

	public PointcutConfig getPointcutConfig(String key){
		return pointcutConfigsMap != null ? pointcutConfigsMap.get(key) : null;
	}


	// key: The key from the configuration file. This becomes the monSpecType.
	// value : The value of the configuration item. This is the advice type + pointcut expression.
	private void updateConfigMap(Map<String, PointcutConfig> configMap, Properties properties, Collection<String> actionPrefixesToIgnore)
	{
		// Errors are logged, not thrown, so the caller continues with whatever entries were added
		// before the failure.
		try
		{
			String[] includeList = null;
			String[] excludeList = null;
			// Only BASE builds its include and exclude lists here. For CUSTOM, the caller has
			// already removed those keys, so line-style configs get null lists.
			if(this.type == TYPE.BASE){
				this.globalInclude = null;
				this.globalExclude = null;

				includeList = WldfPatternHelper.buildPattern(null, properties.getProperty(PointcutConfig.INCLUDE_KEY));
				excludeList = WldfPatternHelper.buildPattern(null, properties.getProperty(PointcutConfig.EXCLUDE_KEY));

				properties.remove(PointcutConfig.INCLUDE_KEY);
				properties.remove(PointcutConfig.EXCLUDE_KEY);
			}

			// Pointcut name to its attributes, e.g. "pointcut-orders" to {class=..., method=...}.
			Map<String, Map<String, String>> attributeBasedPointcutPropertiesMap = new HashMap<String, Map<String, String>> ();

			// Get the pointcut data from each line.
			for (@SuppressWarnings("rawtypes") Map.Entry en : new TreeMap<Object, Object>(properties).entrySet())
			{
				// The TreeMap copy visits keys in sorted order, so parsing and warnings follow a
				// fixed order.
				String propKey = String.valueOf(en.getKey());
				String propValue = String.valueOf(en.getValue());

				// Adds "ignorePointcuts-<prefix>" only when its value names a resource found by
				// the system class loader. The value is never used as a prefix; the key suffix is.
				if(propKey.startsWith(PointcutConfig.IGNORE_KEY)){
					if(ClassLoader.getSystemResource(propValue) != null) {
						String actionPrefixToIgnore = propKey.substring(PointcutConfig.IGNORE_KEY.length());
						actionPrefixesToIgnore.add(actionPrefixToIgnore);
					}
					continue;
				} else {

					if(propKey.startsWith(PointcutConfig.POINTCUT_KEY)) {
						// "pointcut-orders.class" splits into "pointcut-orders" and "class". Names
						// or keys with more dots, such as "pointcut-a.b.c", are warned about and
						// skipped.
						String[] split = propKey.split("\\.");
						if(split.length != 2) {
							LogUtil.log(logger, Level.WARNING, "Pointcut attribute key must have only 1 dot [propertyKey=" + propKey + "]");
							continue;
						}

						String pointcutName = split[0];
						String attributeName = split[1];
						String attributeValue = propValue;
						Map<String, String> singlePointcutProps = attributeBasedPointcutPropertiesMap.get(pointcutName);
						if(singlePointcutProps == null) {
							attributeBasedPointcutPropertiesMap.put(pointcutName, singlePointcutProps = new HashMap<String, String>());
						}
						singlePointcutProps.put(attributeName, attributeValue);
						continue;
					}

					// Any other key is the action class name, and its value is
					// "[advice:]expression".
					PointcutConfig config = new PointcutConfig(propKey, propValue, includeList, excludeList);
					configMap.put(propKey, config);
				}
			}

			// Attribute-style pointcuts are built only after all their attributes are collected;
			// an invalid one is logged and skipped, and the others are still built.
			for(Entry<String, Map<String, String>> en : attributeBasedPointcutPropertiesMap.entrySet()) {
				try {
					PointcutConfig config = new PointcutConfig(en.getKey(), en.getValue());
					configMap.put(en.getKey(), config);
				} catch (IllegalArgumentException e) {
					LogUtil.log(logger, Level.SEVERE, "Invalid pointcut skipped [name=" + en.getKey() + "]", e);
				}
			}
		} catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
			// Catches anything thrown outside the per-pointcut try, such as a failing property
			// read.
			LogUtil.log(logger, Level.SEVERE, "Failed to append property file config to config map. ", t);
		}
	}

    private MonitorSpecificationBase createMonitor(Entry<String, PointcutConfig> entry, Collection<String> actionPrefixesToIgnore)
    {
        String monSpecType = entry.getKey();
        PointcutConfig config = entry.getValue();

        String actionClass = entry.getValue().actionClassName;

        // Prefix match, e.g. prefix "com.x." skips action class "com.x.probe.Foo".
        for(String actionPrefixToIgnore : actionPrefixesToIgnore){
        	if(actionClass.startsWith(actionPrefixToIgnore)){
        		return null;
        	}
        }

        try {
	        // A parse failure is caught below, so one bad expression drops only its own monitor.
	        PointcutExpression pExpr = PointcutExpression.Factory.parse(config.pointcutExp);

	        return new MonitorSpecificationBase(monSpecType,
	                                            config.advice,
	                                            pExpr,
	                                            true,
	                                            true,
	                                            config.inclusionPatterns,
	                                            config.exclusionPatterns);
        }
        catch(ThreadDeath t) {
        	throw t;
        } catch(Throwable t) {
        	// The message includes the whole config through PointcutConfig.toString.
        	LogUtil.log(logger, Level.SEVERE, "Unexpected error when creating WLDF Monitor Specification. "
        			+ "The pointcut was: " + config
        			+ " and the action was: " + actionClass, t);
    		return null;
        }
    }

    // extract technology pack from action class name
    public String getTechnology(String actionClassName)
    {
        // Takes the package segment right after the first "probe.". For example,
        // "oracle.apmaas.agent.probe.custom.action.CustomAction" gives "custom", and
        // "com.x.probe.jdbc.Action" gives "jdbc". If there is no "probe." or no later dot, the
        // result is "custom", and so is a null name, through the caught exception.
        try {
            int pos = actionClassName.indexOf("probe.");
            if (pos == -1)
                return "custom";

            String technology = actionClassName.substring(pos + "probe.".length());
            pos = technology.indexOf('.');
            if (pos == -1)
                return "custom";

            return technology.substring(0, pos);
        } catch (Exception t) {
            LogUtil.log(logger, Level.FINE, "Cannot get monitored technologies [class=" + actionClassName + "]");
            return "custom";
        }
    }

    /**
     * Returns -1 until a read completes, and again after a read fails.
     */
    public int getInitializedMonitors() {
        return initialized ? initializedMonitors : -1;
    }

    public Set<String> getMonitoredTechnologies() {
        // Returns a copy, so callers cannot change the shared set.
        Set<String> result = new HashSet<String>();
        result.addAll(monitoredTechnologies);
        return result;
    }

	/**
	 * Settings for one monitor: action class, engine advice constant, pointcut expression, and
	 * optional patterns. One constructor parses a line-style value; the other builds from a
	 * pointcut's attribute map.
	 */
	public class PointcutConfig {
		public static final String BEFORE_ADVICE = "before:";
		public static final String AFTER_ADVICE = "after:";
		public static final String AROUND_ADVICE = "around:";
		public static final String INCLUDE_KEY = "include";
		public static final String EXCLUDE_KEY = "exclude";
		public static final String IGNORE_KEY = "ignorePointcuts-";
		public static final String POINTCUT_KEY = "pointcut-";


		// Pointcut properties
		public static final String DEFAULT_CUSTOM_ACTION_CLASS = "oracle.apmaas.agent.probe.custom.action.CustomAction";
		public static final String ATT_EXPRESSION_KEY	= "expression";
		public static final String ATT_ACTION_CLASS_KEY = "actionClass";
		public static final String ATT_CLASS_KEY = "class";
		public static final String ATT_METHOD_KEY = "method";
		public static final String ATT_PARAMTYPES_KEY = "paramsTypes";
		public static final String ATT_ALLOW_SUBCLASS_KEY = "allowSubclass";
		public static final String ATT_ADVICE_KEY = "advice";

		public static final String ATT_BEFORE_VALUE = "before";
		public static final String ATT_AFTER_VALUE = "after";
		public static final String ATT_AROUND_VALUE = "around";

		/**
		 * One of the engine's ADVICE_BEFORE, ADVICE_AFTER or ADVICE_AROUND constants.
		 */
		final int advice;
		final String pointcutExp;
		final String [] inclusionPatterns;
		final String [] exclusionPatterns;
		public final String actionClassName;
		/**
		 * Null for line-style configs; getAttribute then returns its default.
		 */
		public final Map<String, String> attributes;

		public PointcutConfig(String actionClassName, String pointcutExpression, String[] inclusionPatterns, String[] exclusionPatterns)
		{
			// The first element is the Integer advice, the second is the expression without its
			// prefix.
			Object[] adviceAndExpression = splitAdviceAndExpression(pointcutExpression);

			this.actionClassName = actionClassName;
			this.advice = (Integer) adviceAndExpression[0];
			this.pointcutExp = (String) adviceAndExpression[1];
			this.inclusionPatterns = inclusionPatterns;
			this.exclusionPatterns = exclusionPatterns;
			this.attributes = null;
		}

		public PointcutConfig(String pointcutName, Map<String, String> attributes)
		{
			Properties props = new Properties();
			props.putAll(attributes);

			// Needs either an expression, or both class and method; otherwise the throw is caught
			// in updateConfigMap and only this pointcut is skipped.
			if(StringUtil.isEmpty(props.getProperty(ATT_EXPRESSION_KEY)) &&
					(StringUtil.isEmpty(props.getProperty(ATT_CLASS_KEY)) || StringUtil.isEmpty(props.getProperty(ATT_METHOD_KEY))))
				throw new IllegalArgumentException("Class and/or method property for pointcut is not specified "
						+ "[name=" + pointcutName+ "][attributes=" + attributes + "]");


			// Attribute pointcuts without actionClass use the default custom action.
			this.actionClassName = props.getProperty(ATT_ACTION_CLASS_KEY, DEFAULT_CUSTOM_ACTION_CLASS);
			// Per-pointcut patterns start from no defaults; a missing key leaves them null.
			this.inclusionPatterns = WldfPatternHelper.buildPattern(null, props.getProperty(INCLUDE_KEY));
			this.exclusionPatterns = WldfPatternHelper.buildPattern(null, props.getProperty(EXCLUDE_KEY));

			String expression = props.getProperty(ATT_EXPRESSION_KEY);
			// An explicit expression wins: class, method, paramsTypes and the advice attribute are
			// then ignored, and advice comes only from the expression's prefix.
			if(expression == null) {
				this.pointcutExp = buildPointcutExpression(props);
				this.advice = buildAdvice(props);
			} else {
				Object[] adviceAndExpression = splitAdviceAndExpression(expression);
				this.advice = (Integer) adviceAndExpression[0];
				this.pointcutExp = (String) adviceAndExpression[1];
			}

			this.attributes = attributes;
		}

		/**
		 * Prefix matching is case-sensitive and exact: "before:execution(...)" gives ADVICE_BEFORE
		 * and "execution(...)", but "Before:..." keeps the prefix in the expression and gets
		 * around.
		 */
		private Object[] splitAdviceAndExpression(String orgPointcutExpression) {
			if(orgPointcutExpression.startsWith(BEFORE_ADVICE))
				return new Object[] {InstrumentationEngineConstants.ADVICE_BEFORE, orgPointcutExpression.substring(BEFORE_ADVICE.length())};

			if(orgPointcutExpression.startsWith(AFTER_ADVICE))
				return new Object[] {InstrumentationEngineConstants.ADVICE_AFTER, orgPointcutExpression.substring(AFTER_ADVICE.length())};

			if(orgPointcutExpression.startsWith(AROUND_ADVICE))
				return new Object[] {InstrumentationEngineConstants.ADVICE_AROUND, orgPointcutExpression.substring(AROUND_ADVICE.length())};

			// With no advice prefix the whole string is the expression and advice defaults to
			// around.
			return new Object[] {InstrumentationEngineConstants.ADVICE_AROUND, orgPointcutExpression};
		}

		private String buildPointcutExpression(Properties props)
		{
			String expression = props.getProperty(ATT_EXPRESSION_KEY);
			if(expression == null){
				// Missing parts become wildcards. For example, class=com.x.Svc, method=run and
				// allowSubclass=true give "execution( * +com.x.Svc run(...) )".
				String className = props.getProperty(ATT_CLASS_KEY, "*");
				String methodName = props.getProperty(ATT_METHOD_KEY, "*");
				String params = props.getProperty(ATT_PARAMTYPES_KEY, "...");

				// parseBoolean is true only for "true", in any case; anything else, including a
				// missing value, is false.
				boolean allowSubClass = Boolean.parseBoolean(props.getProperty(ATT_ALLOW_SUBCLASS_KEY));
				// The subclass marker "+" is never put on the "*" wildcard.
				if(!className.equals("*") && allowSubClass) {
					className = ('+' + className);
				}

				final String POINTCUT_FORMAT_STRING = "execution( * %s %s(%s) )";
				expression =  String.format(POINTCUT_FORMAT_STRING, className, methodName, params);
			}
			return expression;
		}

		/**
		 * Matches are case-insensitive; a missing or unknown value falls back to around.
		 */
		private int buildAdvice(Properties props) {
			String advice = props.getProperty(ATT_ADVICE_KEY);
			if(advice == null || (advice.equalsIgnoreCase(ATT_AROUND_VALUE))){
				// default
				return InstrumentationEngineConstants.ADVICE_AROUND;
			}
			else if(advice.equalsIgnoreCase(ATT_BEFORE_VALUE)){
				return InstrumentationEngineConstants.ADVICE_BEFORE;
			}
			else if(advice.equalsIgnoreCase(ATT_AFTER_VALUE)) {
				return InstrumentationEngineConstants.ADVICE_AFTER;
			} else {
				return InstrumentationEngineConstants.ADVICE_AROUND;
			}
		}

		public String getAttribute(String key, String defaultValue)
		{
			if(attributes == null)
				return defaultValue;

			String result = attributes.get(key);
			return result == null ? defaultValue : result;
		}

		@Override
		public String toString()
		{
			// Used in createMonitor's error log to show the rejected pointcut.
			return "PointcutConfig "
					+ "[actionClassName="
					+ actionClassName
					+ "][advice="
					+ advice
					+ "][expression="
					+ pointcutExp
					+ "][includeList="
					+ Arrays.toString(inclusionPatterns)
					+ "][excludeList="
					+ Arrays.toString(exclusionPatterns) +
					"][attributes=" + String.valueOf(attributes) +
					"]";
		}
	}
}
