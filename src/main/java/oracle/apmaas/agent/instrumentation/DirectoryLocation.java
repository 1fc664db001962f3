package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.apmaas.agent.instrumentation.util.FileUtil;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.agent.instrumentation.util.OSContainerUtil;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.instrumentation.util.StringUtil;

/**
 * Which "sub-directories" our various files go in.
 *
 */
public class DirectoryLocation
{
   /**
    * Returns the directory in which the APM agent was installed (the "base" for other locations).
    *
    * @param logger
    *           used to report errors when we can't determine installer location
    */
   public static String getAgentInstallDirectory(Logger logger) {

      String home = System.getProperty("oracle.apmaas.agent.home");

      // When attached at runtime the fallback result replaces the system property value, unless it
      // turns out empty.
      if (GlobalDefinitions.isAgentmain()) {
         // when attached at runtime, use the fallback approach
         home = determineAgentHomeFallbackApproach(logger);
      }

      if (StringUtil.isEmpty(home)) {
         home = determineAgentHome(logger);
      }

      if (StringUtil.isEmpty(home)) {
         //Find the agent home using the fallback
         home = determineAgentHomeFallbackApproach(logger);
      }

      // An empty or non-directory home is only logged; the value is still returned, so callers may
      // get null or a missing path.
      if (StringUtil.isEmpty(home)) {
         LogUtil.log(logger, Level.WARNING, "Agent home directory was not able to be determined at runtime - "
               + "use the system property " + "oracle.apmaas.agent.home"
               + " to specify the agent installation location.", null);
      }
      else {
         File agentHome = new File(home);
         if (!agentHome.isDirectory()) {
            // agent home directory does not exist
            LogUtil.log(logger, Level.WARNING, agentHome + " is not a directory. " + "Use the system property "
                  + "oracle.apmaas.agent.home" + " to specify the agent installation location", null);
         }
      }

      return home;
   }

   /**
    * Returns the location where all Agent jar libraries are contained.
    *
    * @param logger
    *           used to report errors when we can't determine installer location
    */
   public static String getAgentLibDirectory(Logger logger) {

      // Unlike the install directory, the lib directory never uses the fallback approach and may
      // join "lib" onto a null home.
      String home = System.getProperty("oracle.apmaas.agent.home");

      if (StringUtil.isEmpty(home)) {
         home = determineAgentHome(logger);
      }

      return FileUtil.appendPath(home, "lib");
   }

   private static String getRemoteBasePath() {

      String basePath = null;
      boolean isTomcatRemoteMode = false;

      if (PropertiesUtil.isTomcat) {
         String catHome = System.getenv("CATALINA_HOME") == null ? System.getProperty("catalina.home") : System
               .getenv("CATALINA_HOME");
         String catBase = System.getenv("CATALINA_BASE") == null ? System.getProperty("catalina.base") : System
               .getenv("CATALINA_BASE");
         // Remote mode means CATALINA_BASE differs from CATALINA_HOME; environment variables take
         // precedence over the matching system properties.
         isTomcatRemoteMode = catHome != null && catBase != null && !catHome.equals(catBase);
         if (isTomcatRemoteMode) {
            basePath = FileUtil.appendPath(catBase, "apmagent");
         }
      }

      return basePath;
   }

   /**
    * Returns the agent's only root config directory, but may point to other subdirectory of it depending on
    * oracle.apmaas.agent.configDir property setting. 
    */
   public static String getAgentConfigDirectory(Logger logger) {
      String configDir=null;

      // Compare with oracle.apmaas.agent.configDir; a missing root config directory never matches
      String rootConfigDir = getAgentRootConfigDirectory(logger);
      if (rootConfigDir != null && rootConfigDir.equals(GlobalDefinitions.getProperty("oracle.apmaas.agent.configDir"))) {
         // When both the two are same, maps both of them to the default instance config directory
         configDir = getAgentSubDirectory("config", null,getRemoteBasePath(), false, logger);

         LogUtil.log(logger, Level.INFO, "oracle.apmaas.agent.configDir has the same value with agent root config directory, will redirect configs to the default instance config directory.",
               null);
      } else {
         configDir = getAgentSubDirectory("config", "oracle.apmaas.agent.configDir",
               getRemoteBasePath(), false, logger);

      }

      LogUtil.log(logger, Level.INFO, "Use the default instance config directory " + configDir + ". "
            + "If you want to use another directory, please set " + "oracle.apmaas.agent.configDir" + " and restart agent.", null);

      return configDir;
   }

   /**
    * Returns the agent's only root config directory
    */
   public static String getAgentRootConfigDirectory(Logger logger) {
      // Agent configuration should only be under the agent home installation directory into the config subdirectory
      String agentConfigDir=null;
      String agentInstallDir = getAgentInstallDirectory(logger);

      if (agentInstallDir != null) {
         agentConfigDir = FileUtil.appendPath(agentInstallDir, "config");
         File testConfigDirFile = new File(agentConfigDir);

         // The root config directory is created here if absent; a plain file at that path or a
         // failed mkdir yields null.
         if (!testConfigDirFile.exists()) {
            if (!testConfigDirFile.mkdir()) {
               agentConfigDir = null;
            }

         } else {
            if (!testConfigDirFile.isDirectory()) {
               agentConfigDir=null;
            }
         }
         if (agentConfigDir == null) {
            LogUtil.log(logger, Level.WARNING,
                  "No configuration directory has been found or could be created from the installation directory " + agentInstallDir,
                  null);
         }
      } else {
         LogUtil.log(logger, Level.WARNING,
               "Installation directory is null. No configuration directory has been found or could be created from the installation directory " + agentInstallDir,
               null);
      }

      // Publish the above determined config directory as a system property
      if (agentConfigDir != null && System.getProperty("oracle.apmaas.agent.rootConfigDir") == null) {
         System.setProperty("oracle.apmaas.agent.rootConfigDir", agentConfigDir);
      }

      return agentConfigDir;
   }

   /**
    * Returns the directory where agent logs should go.
    */
   public static String getAgentLogDirectory() {

      return getAgentSubDirectory("logs", "oracle.apmaas.agent.logDir", getRemoteBasePath(), false, null);
   }

   /**
    * Returns the directory where diagnostic dumps should go.
    */
   public static String getAgentDiagDumpDirectory() {

      return getAgentSubDirectory("diagnostic_dump", "oracle.apmaas.agent.diagDumpDir", getRemoteBasePath(), false, null);
   }

   /**
    * Find out directory for 'dirName'.
    *
    * The method uses SystemProperty if 'customDirectoryPathProperty' is not null.
    * If the 'customDirectoryPathProperty' is null then it assumes the property is not user configurable.
    * It then uses the 'value' of 'basePath' to query the directory path if it is not null.
    * Otherwise it finds the agent installation home directory to find the directory path.
    *
    * After finding the directory using any of the above method, it sets appropriate OS permission based on the
    * 'ownerOnlyPermissions' flag.
    *
    * Finally, it creates the directory if it does not exist already.
    *
    * @param dirName name of the directory being searched
    * @param customDirectoryPathProperty SystemProperty using which the directory is found
    * @param basePath path to base from where a new directory will be created
    * @param ownerOnlyPermissions if true, then set directory OS permission explicitly only for owner
    * @param logger logger
    * @return found directory path
    */
   private static String getAgentSubDirectory(String dirName, String customDirectoryPathProperty, String basePath,
         boolean ownerOnlyPermissions, Logger logger) {
      String dir = null;

      // get the user config directory
      if (customDirectoryPathProperty != null) {
         dir = GlobalDefinitions.getProperty(customDirectoryPathProperty);
      }

      // if user config dir not found get it from base path
      if (StringUtil.isEmpty(dir)) {
         // if base path is null get it from installation directory
         if (null == basePath) {
            dir = getAgentInstallDirectory(logger);
         } else {
            dir = basePath;
         }

         if (StringUtil.isNotEmpty(dir)) {
            dir = FileUtil.appendPath(dir, dirName);
            String containerName = null;
            // if we are under TOMCAT container, use the server name, or "tomcat_instance" if none is set.
            if (PropertiesUtil.isTomcat) {
               containerName = GlobalDefinitions.getProperty("oracle.apmaas.agent.serverName");
               if (StringUtil.isEmpty(containerName)) {
                  containerName = "tomcat_instance";
               }
            } else if (PropertiesUtil.isJetty) {
               containerName = GlobalDefinitions.getProperty("oracle.apmaas.agent.serverName");
               if (StringUtil.isEmpty(containerName)) {
                  containerName = "jetty_instance";
               }
            } else if(PropertiesUtil.isWebsphere) {
               // Get RuntimeMXBean from ManagementFactory
               RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
               // Get input arguments from RuntimeMXBean
               List<String> arguments = runtimeMXBean.getInputArguments();
               for(String data : arguments) {
                  //check if it is sun.java.command. It contains WAS command which is executing
                  if(data.startsWith("-Dsun.java.command=")) {
                     String wsServerClassName = "com.ibm.ws.runtime.WsServer";
                     int cmdSubStrIdx = data.indexOf(wsServerClassName); //check if class 'com.ibm.ws.runtime.WsServer' is getting executed
                     if (cmdSubStrIdx < 0) {
                           continue;
                     }

                     // retrieve 4th argument in the command to get server name
                     String cmdSubStr = data.substring(cmdSubStrIdx+wsServerClassName.length()+1);
                     String[] commandParamArr = cmdSubStr.split(" ");
                     int length = commandParamArr.length;
                     if (length > 3) {
                        containerName = commandParamArr[3];
                     }
                  }
               }
               if (StringUtil.isEmpty(containerName)) {
                  containerName = "was_instance";
               }
            } else if (PropertiesUtil.isJboss) {
               // For JBoss and WebLogic the server-name property is only a fallback; no default
               // instance name is applied, so the custom name may be used next.
               containerName = GlobalDefinitions.getProperty("jboss.server.name", GlobalDefinitions.getProperty("oracle.apmaas.agent.serverName"));
            } else {
               containerName = GlobalDefinitions.getProperty("weblogic.Name", GlobalDefinitions.getProperty("oracle.apmaas.agent.serverName"));
            }
            if (StringUtil.isEmpty(containerName)) {
               String customAppServerName = GlobalDefinitions.getProperty("oracle.apmaas.agent.custom.appserver.name");
               if (StringUtil.isNotEmpty(customAppServerName)) {
                  // Only letters, digits, underscore and hyphen are accepted, since the name
                  // becomes a path segment; anything else throws rather than falling back.
                  if (!Pattern.compile("^[A-Za-z0-9_-]*$").matcher(customAppServerName).matches()) {
                     throw new IllegalArgumentException(
                           "Custom app server name contains unsupported characters. Only alphanumeric characters are supported."
                                 + "[systemProperty=oracle.apmaas.agent.custom.appserver.name][value=" + customAppServerName + "]");
                  }
                  containerName = customAppServerName;
               }
            }
            //Attempt to record the parent container id
            String osContainerShortId = OSContainerUtil.getOSContainerShortId();
            // The container id is skipped when the path already contains it, so a base that
            // already carries the id does not get it twice.
            if (StringUtil.isNotEmpty(osContainerShortId) && !dir.contains(osContainerShortId)) {
               dir = FileUtil.appendPath(dir, osContainerShortId);
            }
            if (StringUtil.isNotEmpty(containerName)) {
               dir = FileUtil.appendPath(dir, containerName);
            }
            File fileDir = new File(dir);
            // Permissions are set before creation, so on a directory not yet present these calls
            // have no effect.
            if (ownerOnlyPermissions) {
               restrictNonOwnerPermissions(fileDir, logger);
            }
            try {
               if (!fileDir.isDirectory()) {
                  boolean madeDirs = fileDir.mkdirs();
                  if (!madeDirs) {
                     LogUtil.log(logger, Level.SEVERE, "Was not able to create directory " + fileDir, null);
                  }
               }
            } catch (Exception e) {
               //There might have been a security exception as well.
               LogUtil.log(logger, Level.SEVERE, "Failed creating directory " + fileDir, e);
            }
         }
      }

      return dir;
   }

   /**
    * Tries to restrict the non-owners from having any permissions on a directory.
    * 
    * For example, it might not be fully be effective on all file systems. On some systems, restricting non-owners from
    * having permissions might also force the user (i.e., owner) to have certain permissions (which he would have
    * anyway, as he's the creator).
    */
   private static void restrictNonOwnerPermissions(File fileDir, Logger logger) {
      try {
         // Passing false as ownerOnly applies each change to everybody, which removes the
         // permission from non-owners.
         boolean setReadable = fileDir.setReadable(false, false);
         boolean setExecutable = fileDir.setExecutable(false, false);
         boolean setWritable = fileDir.setWritable(false, false);

         if (!setReadable) {
            LogUtil.log(logger, Level.WARNING, "Was unable to setReadable to false for non-owners for directory "
                  + fileDir, null);
         }

         if (!setExecutable) {
            LogUtil.log(logger, Level.WARNING, "Was unable to setExecutable to false for non-owners for directory "
                  + fileDir, null);
         }

         if (!setWritable) {
            LogUtil.log(logger, Level.WARNING, "Was unable to setWritable to false for non-owners for directory "
                  + fileDir, null);
         }
      } catch (SecurityException e) {
         LogUtil.log(logger, Level.WARNING,
               "Failed restricting permissions for non-owners for directory " + fileDir, e);
      }
   }

   /**
    * Gets the root Agent's directory for the 'Agent jar'. 
    * Assumes the Agent currently occupies a jar.
    */
   private static String determineAgentHome(Logger logger)
   {
      String urlPath = null;
      String agentHomePath = null;

      try {
         // We want to pick out the jar file name from something like:
         // /middleware/oracle_common/modules/oracle.apmaas.agent/oracle.apmaas.agent_<version>.jar!/oracle/apmaas/agent/instrumentation/DirectoryLocation.class
         Class klass = DirectoryLocation.class;
         URL url = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
         urlPath = url.getPath();

         // Only a jar URL holds '!'; a class loaded from a directory yields no home here and the
         // caller moves on to the fallback.
         int jarEndIndex = urlPath.indexOf('!');
         if (jarEndIndex == -1) {
            LogUtil.log(logger, Level.WARNING,
                  "getResource() did not yield a URL to jar. urlPath was: " + urlPath, null);
         } else {

            /* build jar URL like
             * file:/middleware/oracle_common/modules/oracle.apmaas.agent/oracle.apmaas.agent_<version>.jar
             */
            urlPath = urlPath.substring(0, jarEndIndex);

            /*
             * Below are several approaches for creating the File object with the jar name.
             */

            // First approach: Use URI to create File object.
            url = new URL(urlPath);

            File file = null;
            try {
               file = new File(url.toURI());
               if (!file.exists()){
                  throw new Exception("The path of file: " + url.toURI() + " not exists");
               }

            } catch (Exception e) {
               LogUtil.log(logger, Level.WARNING, "Failed to determine agent home using URI : " + url + ". " +
                     e.getMessage(), null);
               file = null;
            }

            if (file == null) {

               //Second approach: use the path directly

               try {
                  file = new File(url.getPath());
                  if (!file.exists()){
                     throw new Exception("The path of file: " + url.getPath() + " not exists");
                  }

               }catch (Exception e){
                  LogUtil.log(logger, Level.WARNING, "Failed to determine agent home using URL path : " + url.getPath()
                  + ". " + e.getMessage(), null);
                  file = null;
               }
            }

            if (file == null) {
               /*
                * Third approach: reconstruct a UNC path using the URI elements authority (host name) and
                * path (file path).
                */
               URI uri = url.toURI();
               String authority = uri.getAuthority();
               String schema = uri.getScheme();
               String path = uri.getPath();

               if (authority != null && authority.length() > 0 && schema != null && schema.equalsIgnoreCase("file")
                     && path != null) {

                  // Prefixing two separators to host and path builds a UNC form such as
                  // \\host/share/agent.jar for file URLs with an authority.
                  String filePath = File.separatorChar + "" + File.separatorChar + authority + path;
                  LogUtil.log(logger, Level.INFO,
                        "Fall back to reconstruct the UNC Path and determine agent home using UNC path : " + filePath,
                        null);
                  file = new File(filePath);
               }
            }

            if (file != null) {
               // Keep and return the absolute path for the Agent,
               // which is three levels above the jar file
               file = file.getParentFile().getParentFile().getParentFile();
               agentHomePath = file.getCanonicalPath();
            } else {
               throw new RuntimeException("Failed to determine agent home using 'getResource' approach");
            }
         }
      } catch (ThreadDeath threadDeath) {
         throw threadDeath;
      } catch (Throwable t) {
         LogUtil.log(logger, Level.WARNING,
               "Failed to determine agent home using 'getResource' approach. urlPath was " + urlPath, t);
      }

      return agentHomePath;
   }

   /**
    * Fallback approach for the agent home: the "apmagent" subdirectory of the WebLogic domain root directory,
    * found by reflection, or of the current directory if that is not available.
    */
   public static String determineAgentHomeFallbackApproach(Logger logger) {
      // With no WebLogic DomainDir available the home becomes "./apmagent" relative to the working
      // directory.
      String ret = ".";
      try {
         Class<?> domainDir = DirectoryLocation.class.getClassLoader().loadClass("weblogic.management.DomainDir");
         Method method = domainDir.getMethod("getRootDir");
         Object obj = method.invoke(null);
         if (obj != null) {
            ret = obj.toString();
         }
      } catch (Exception e) {
         // intentional ignore
      }

      if (StringUtil.isNotEmpty(ret)) {
         ret = FileUtil.appendPath(ret, "apmagent");
      }

      LogUtil.log(logger, Level.WARNING, "Determining agent home using fallback approach. agent home: " + ret, null);
      return ret;
   }
}
