package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.util.FileUtil;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.InstrumentationEngineConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base.PointcutExpression;

public class Config implements InstrumentationEngineConstants {

   /**
    * Holds the number of instrumentation monitor specifications that were
    * actually initialized from the instrumentation config file(s):
    * apm-wldf.properties (and any custom-provided pointcuts file). A negative
    * value, i.e. "-1", indicates that initialization of monitors from
    * apm-wldf.properties file(s) has not taken place yet. A value of "0"
    * (zero) indicates that monitor specs could not be initialized, either due
    * to inaccessible property file(s), or due to an empty property file(s).
    */
   public static volatile int s_initializedMonitors = -1;

   /**
    This field collects the technology of the monitors found in apm-wldf.properties files.
      */
   public static volatile Set<String> s_monitoredTechnologies = new HashSet<String>();

   private static Logger logger = AbstractFilterPreProcessor.logger;
   public static final String POINTCUTS_FILE = "apm-wldf.properties";

   /**
    * Reads in the 'apm-wldf.properties' properties file.
    * 
    * @return the list of monitor specifications initialized from provided
    *         property file(s).
    */
   protected static MonitorSpecificationBase[] readPointcutProperties() {
      MonitorSpecificationBase[] monSpecs = null;
      try {

         HashMap<String, PointcutConfig> configMap = new HashMap<String, PointcutConfig>();
         ArrayList<String> actionPrefixesToIgnore = new ArrayList<String>();

         // 1. Read in the production set of pointcuts
         // The production pointcuts are packaged in the directory <EM>
         // agent install/config.
         String pathToProductionPointcuts = FileUtil
               .appendPath(DirectoryLocation.getAgentInstallDirectory(logger), "config") + File.separator + POINTCUTS_FILE;
         File file = new File(pathToProductionPointcuts);
         // When the config directory holds the file, the copies inside the agent jars are not read
         // at all; the two sources are alternatives, not layers.
         if (file.exists() && file.isFile()) {
            InputStream is = PropertiesUtil.getInputStream(pathToProductionPointcuts, logger, Level.SEVERE);
            updateConfigMap(configMap, is, pathToProductionPointcuts, actionPrefixesToIgnore);

         } else {
            // The pointcuts file is not in the config directory.
            // Grab them from the JAR files directly in that case.
            Enumeration<URL> wldfPropertyFiles = ClassLoader.getSystemResources("META-INF/" + POINTCUTS_FILE);
            if (wldfPropertyFiles == null || !wldfPropertyFiles.hasMoreElements()) {
               LogUtil.log(logger, Level.SEVERE, "No '" + POINTCUTS_FILE + "' file could be found in the Agent jars.");
            } else {
               // Every matching resource on the system classpath is merged into the same map, so a
               // key present in several jars has its pointcuts OR-ed together.
               while (wldfPropertyFiles.hasMoreElements()) {
                  URL propFile = wldfPropertyFiles.nextElement();
                  InputStream is = PropertiesUtil.getInputStream(propFile, logger, Level.SEVERE);
                  updateConfigMap(configMap, is, propFile.toString(), actionPrefixesToIgnore);
               }
            }
         }

         // 2. Read in the pointcuts file specified explicitly by customer
         String pathToCustomPointcuts = GlobalDefinitions.getProperty("oracle.apmaas.agent.pointcuts");
         // The custom file is read last, so its entries merge onto the production ones and its
         // ignore entries apply to both.
         if (pathToCustomPointcuts != null) {
            InputStream is = PropertiesUtil.getInputStream(pathToCustomPointcuts, logger, Level.SEVERE);
            updateConfigMap(configMap, is, pathToCustomPointcuts, actionPrefixesToIgnore);
         }

         // 3. Create monitors from all pointcuts
         HashSet<MonitorSpecificationBase> monSpecsSet = new HashSet<MonitorSpecificationBase>(configMap.size());
         for (Map.Entry<String, PointcutConfig> entry : configMap.entrySet()) {
            MonitorSpecificationBase monSpec = createMonitor(entry, actionPrefixesToIgnore);
            if (monSpec != null) {
               monSpecsSet.add(monSpec);
            }
         }

         // The set drops duplicate specifications before they become the returned array; iteration
         // order of the HashMap means the array order is not the order of the property files.
         monSpecs = monSpecsSet.toArray(new MonitorSpecificationBase[monSpecsSet.size()]);
      } catch (ThreadDeath t) {
         throw t;
      } catch (Throwable t) {
         LogUtil.log(logger, Level.SEVERE, "Unexpected error when reading pointcut configuration properties", t);
      }

      // Zero covers both a failed read (monSpecs still null) and files that yielded no usable
      // pointcuts; callers get null back only in the first case.
      s_initializedMonitors = (null == monSpecs) ? 0 : monSpecs.length;

      return monSpecs;
   }

   // This method may update the config map and the ignore list it is passed
   private static void updateConfigMap(HashMap<String, PointcutConfig> configMap, InputStream inputStream,
         String streamLocation, ArrayList<String> actionPrefixesToIgnore) {

      try {
         if (inputStream == null) {
            LogUtil.log(logger, Level.WARNING, "No data stream found for WLDF property file: " + streamLocation);
            return;
         }

         LogUtil.log(logger, Level.INFO, "Loading WLDF property file: " + streamLocation);

         // Read the properties
         Properties props = PropertiesUtil.readProperties(inputStream, streamLocation, logger);

         // The exclude value is read once per file and attached to every pointcut from that same
         // file only; a file without it passes null.
         String excludeList = props.getProperty(PointcutConfig.EXCLUDE_KEY);

         Enumeration<?> properties = props.propertyNames();
         while (properties.hasMoreElements()) {
            String propertyKey = (String) properties.nextElement();
            String propertyValue = props.getProperty(propertyKey);

            // Is it an ignore entry?
            if (propertyKey.startsWith(PointcutConfig.IGNORE_KEY)) {
               // If the named resource exists on the classpath,
               // actions with this prefix are ignored.
               if (ClassLoader.getSystemResource(propertyValue) != null) {
                  String actionPrefixToIgnore = propertyKey.substring(PointcutConfig.IGNORE_KEY.length());
                  actionPrefixesToIgnore.add(actionPrefixToIgnore);
               }
            } else if (!PointcutConfig.EXCLUDE_KEY.equals(propertyKey)) {
               PointcutConfig newConfig = new PointcutConfig(propertyValue, excludeList);
               // Is the pointcut already in the list?
               // If so, then merge it with the new one.
               if (configMap.containsKey(propertyKey)) {
                  PointcutConfig existingConfig = configMap.get(propertyKey);
                  configMap.put(propertyKey, PointcutConfig.mergeConfigs(existingConfig, newConfig));
               } else {
                  configMap.put(propertyKey, newConfig);
               }
            } // otherwise, it's an "exclude=<classes>" entry
         } // while

      } catch (ThreadDeath t) {
         throw t;
      } catch (Throwable t) {
         LogUtil.log(logger, Level.SEVERE, "Failed to append property file config to config map. ", t);
      }
   }

   /**
    * Returns null when the action is ignored or its pointcut cannot be parsed, so the caller must
    * skip nulls.
    */
   private static MonitorSpecificationBase createMonitor(Map.Entry<String, PointcutConfig> entry,
         ArrayList<String> actionPrefixesToIgnore) {

      String actionClass = entry.getKey();
      // 1. Skip actions that match ignorePointcuts prefixes
      for (String actionPrefixToIgnore : actionPrefixesToIgnore) {
         if (actionClass.startsWith(actionPrefixToIgnore)) {
            return null;
         }
      }

      // 2 (optional), grab the technology of the probe
      try {
         int pos = actionClass.indexOf("probe.");
         if (pos != -1) {
            // Six is the length of "probe."; for "a.probe.Foo.Bar" the substring is "Foo.Bar" and
            // "Foo" is recorded.
            String technology = actionClass.substring(pos + 6); //gets the name of the probe and the matcher
            pos = technology.indexOf('.');
            if (pos != -1) {
               s_monitoredTechnologies.add(technology.substring(0, pos)); // adds just the name of the probe (ex. ByteCodeEnhancer)
            }
         }
      } catch (ThreadDeath t) {
         throw t;
      } catch (Throwable t) {
         LogUtil.log(logger, Level.FINE, "Cannot build the list of monitored technologies" + actionClass, t);
      }

      PointcutConfig config = entry.getValue();

      // 3. Generate a Monitor Specification
      try {
         // A parse failure is logged and only this action is dropped; the other monitors are still
         // created.
         PointcutExpression pExpr = PointcutExpression.Factory.parse(config.pointcutExp);
         return new MonitorSpecificationBase(actionClass, config.advice, pExpr, true, true, null,
               config.exclusionPatterns);
      } catch (ThreadDeath t) {
         throw t;
      } catch (Throwable t) {
         LogUtil
               .log(logger, Level.SEVERE, "Unexpected error when creating WLDF Monitor Specification. The pointcut was: "
                     + config + " and the action was: " + actionClass, t);
      }
      return null;
   }

   /**
    * Advice is a bit set: 1 before, 2 after, 3 both, with both as the default when no prefix is
    * given.
    */
   private static class PointcutConfig {
      private final int advice;
      private final String pointcutExp;
      private String[] exclusionPatterns;
      private static final String BEFORE_ADVICE = "before:";
      private static final String AFTER_ADVICE = "after:";
      public static final String EXCLUDE_KEY = "exclude";
      private static final String IGNORE_KEY = "ignorePointcuts-";

      /**
       * Creates a new PointcutConfig from a pointcut String in the usual config
       * format, such as: <b>before:<selection pattern></b> or as <b>after:
       * <selection pattern></b>.
       */
      public PointcutConfig(String config, String exclusions) {
         String pointcutExpression = config;
         if (config.startsWith(BEFORE_ADVICE)) {
            advice = ADVICE_BEFORE;
            pointcutExpression = config.substring(BEFORE_ADVICE.length());
         } else if (config.startsWith(AFTER_ADVICE)) {
            advice = ADVICE_AFTER;
            pointcutExpression = config.substring(AFTER_ADVICE.length());
         } else {
            // default advice is before and after
            advice = ADVICE_AROUND;
         }
         this.pointcutExp = pointcutExpression;

         // Entries are split on commas without trimming, so spaces around commas stay part of the
         // patterns.
         if (exclusions != null) {
            exclusionPatterns = exclusions.split(",");
         }
      } // constructor PointcutConfig

      /**
       * This constructor should only be executed when the below static
       * mergeConfigs method has ensured that the two pointcutConfig objects
       * represent the same action class, with the same advice.
       */
      public PointcutConfig(PointcutConfig existingConfig, PointcutConfig newConfig) {
         this.advice = existingConfig.advice;
         // Merging widens the match: "A" and "B" become "A OR B" under the first config's advice.
         this.pointcutExp = existingConfig.pointcutExp + " OR " + newConfig.pointcutExp;
         this.exclusionPatterns = getMergedExclusions(existingConfig.exclusionPatterns, newConfig.exclusionPatterns);

         LogUtil.log(logger, Level.INFO, "Merged pointcuts. Existing config is: " + existingConfig + " New config is: "
               + newConfig + " MergedConfig is: " + this, null);
      }

      /**
       * Merges pointcutConfigs iff they have the same advice Returns new config
       * for valid merge, or existing one for invalid merge request.
       */
      private static PointcutConfig mergeConfigs(PointcutConfig existingConfig, PointcutConfig newConfig) {
         // advice mismatch is an invalid scenario, don't merge
         if (existingConfig.advice != newConfig.advice) {
            LogUtil.log(logger, Level.WARNING, "Attempting to merge pointcut expressions with different advices. "
                  + "This is not supported. Different advices cannot use the same action class. "
                  + "Existing config is: " + existingConfig + " New config is: " + newConfig
                  + " The new config will be ignored", null);
            return existingConfig;
         }
         return new PointcutConfig(existingConfig, newConfig);
      }

      @Override
      public String toString() {
         return "advice: " + advice + ", pointcut expression: " + pointcutExp + "exclusionList: "
               + Arrays.toString(exclusionPatterns);
      }

      /**
       * Returns null only when both lists are null; when one is null the other array is returned
       * as is rather than copied.
       */
      private static String[] getMergedExclusions(String[] exclusionList1, String[] exclusionList2) {
         if (exclusionList1 == null && exclusionList2 == null) {
            return null;
         }
         String[] mergedExclusions;
         if (exclusionList1 == null || exclusionList2 == null) {
            if (exclusionList1 != null) {
               mergedExclusions = exclusionList1;
            } else {
               mergedExclusions = exclusionList2;
            }
         } else {
            // The first list keeps its order and duplicates; only entries of the second not
            // already present are appended.
            List<String> mergedConfigs = new ArrayList<String>(Arrays.asList(exclusionList1));
            // Now add any values that were in the second one but not in the
            // first
            for (String exclusion : exclusionList2) {
               if (!mergedConfigs.contains(exclusion)) {
                  mergedConfigs.add(exclusion);
               }
            }
            mergedExclusions = mergedConfigs.toArray(new String[0]);
         }
         LogUtil.log(logger, Level.WARNING, "Merging exclusions. exclusionList1: " + Arrays.toString(exclusionList1)
               + "exclusionList2: " + Arrays.toString(exclusionList2) + "mergedExclusionList"
               + Arrays.toString(mergedExclusions), null);
         return mergedExclusions;
      }
   } // class PointcutConfig

}
