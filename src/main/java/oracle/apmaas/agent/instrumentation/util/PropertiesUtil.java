package oracle.apmaas.agent.instrumentation.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * Util class for operation with properties.
 *
 */
public class PropertiesUtil {

    public final static String WEBLOGIC_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.weblogic.WeblogicContainerInformation";

    public final static String TOMCAT_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.tomcat.TomcatContainerInformation";

    public final static String JETTY_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.jetty.JettyContainerInformation";

    public final static String JBOSS7_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.jboss.Jboss7ContainerInformation";

    public final static String JBOSS6_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.jboss.Jboss6ContainerInformation";

    public final static String WEBSPHERE_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.websphere.WebsphereContainerInformation";

    public final static String GENERIC_CONT_INFO_CLASS = "oracle.apmaas.common.utility.container.custom.GenericContainerInformation";

    private static String containerInfoClassName;

    public static boolean isTomcat = false;
    public static boolean isJboss = false;
    public static boolean isWebsphere = false;
    public static boolean isJetty = false;
    public static boolean isWeblogic = false;
    
    /**
     * The wait is on unless the property is exactly "false"; any other value or no value keeps it
     * on.
     */
    public final static boolean waitForLogManagerConf = !("false".equals(GlobalDefinitions.getProperty("oracle.apmaas.agent.waitForLogManager")));
    public static boolean waitForLogManager;

    // runs after the flags above are initialized, so detection results are kept
    static {
        // This static block must stay after the flag fields; if it moved above them, their
        // initializers would reset the isX flags set during detection.
        containerInfoClassName = getContainerClassName();
    }

    /**
     *
     * @return full class name which will be used to initialize container
     * information.
     */
    public static String getContainerClassName() {
        // The cached name is reused only when non-empty, so a first call runs the full detection.
        if (containerInfoClassName != null && StringUtil.isNotEmpty(containerInfoClassName)) {
            // this means that this method was already invoked and
            // containerInfoClassName is initialized
            return containerInfoClassName;
        }

        // it means that it is invoked for the first time
        try {
            // When the simulator class is present, the generic container is used and no other
            // detection happens.
            Class.forName("oracle.apmaas.common.testapps.simulator.Simulator", false, PropertiesUtil.class.getClassLoader());
            containerInfoClassName = GENERIC_CONT_INFO_CLASS;
            return containerInfoClassName;
        } catch (ClassNotFoundException e) {
        }

        String containerInfoClass = null;

        // attempts to extract info from launch command to make educated guess for containeer type
        String launchCommand = System.getProperty("sun.java.command");
        if (launchCommand != null) {
            if (launchCommand.contains("org.apache.catalina.startup.Bootstrap")) {
                containerInfoClass = TOMCAT_CONT_INFO_CLASS;
                isTomcat = true;
            } else if (launchCommand.contains("org.jboss.as.")) {
                containerInfoClass = JBOSS7_CONT_INFO_CLASS;
                isJboss = true;
                // JBoss installs its own log manager, so the agent is told to wait for it before
                // logging.
                waitForLogManager = true;  // make sure log manager is instantiated
            } else if (launchCommand.contains("com.ibm.ws")) {
                containerInfoClass = WEBSPHERE_CONT_INFO_CLASS;
                isWebsphere = true;
            } else if (launchCommand.contains("org.eclipse.jetty") || launchCommand.contains("start.jar")) {
                containerInfoClass = JETTY_CONT_INFO_CLASS;
                isJetty = true;
            } else if (launchCommand.contains("org.jboss.Main")) {
                containerInfoClass = JBOSS6_CONT_INFO_CLASS;
                isJboss = true;
                waitForLogManager = true; // make sure log manager is instantiated
            } else if (launchCommand.contains("weblogic.Server")) {
                containerInfoClass = WEBLOGIC_CONT_INFO_CLASS;
                isWeblogic = true;
            }
        }

        if (containerInfoClass == null) {
            try {
                // This class probe and the Jetty probe below both run, so when both classes are
                // visible Jetty wins.
                Class.forName("org.apache.catalina.startup.Bootstrap", false, PropertiesUtil.class.getClassLoader());
                containerInfoClass = TOMCAT_CONT_INFO_CLASS;
                isTomcat = true;
            } catch (ClassNotFoundException e) {
            }
            try {
                Class.forName("org.eclipse.jetty.server.Server", false, PropertiesUtil.class.getClassLoader());
                containerInfoClass = JETTY_CONT_INFO_CLASS;
                isJetty = true;
            } catch (ClassNotFoundException ex1) {
            }
            // The later probes run only when nothing matched yet, so their order sets priority.
            if (containerInfoClass == null) {
                try {
                    Class.forName("org.jboss.modules.Main", false, PropertiesUtil.class.getClassLoader());
                    containerInfoClass = JBOSS7_CONT_INFO_CLASS;
                    isJboss = true;
                    waitForLogManager = true;  // make sure log manager is instantiated
                } catch (ClassNotFoundException ex) {
                }
            }
            if (containerInfoClass == null) {
                try {
                    Class.forName("org.jboss.Main", false, PropertiesUtil.class.getClassLoader());
                    containerInfoClass = JBOSS6_CONT_INFO_CLASS;
                    isJboss = true;
                    waitForLogManager = true;  // make sure log manager is instantiated
                } catch (ClassNotFoundException ex) {
                }
            }
            if (containerInfoClass == null) {
                try {
                    Class.forName("com.ibm.ws.bootstrap.WSLauncher", false, PropertiesUtil.class.getClassLoader());
                    containerInfoClass = WEBSPHERE_CONT_INFO_CLASS;
                    isWebsphere = true;
                } catch (ClassNotFoundException ex) {
                }
            }
        }

        if (containerInfoClass == null) {
            // MBean lookups come after class probes; each one may do a JNDI lookup and fall back
            // to the platform MBean server.
            ObjectInstance objInstance = findMBeanObject("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            if (objInstance != null) {
                containerInfoClass = WEBLOGIC_CONT_INFO_CLASS;
                isWeblogic = true;
            }
        }

        if (containerInfoClass == null) {
            ObjectInstance objInstance = findMBeanObject("WebSphere:type=Discovery,*");
            if (objInstance != null) {
                containerInfoClass = WEBSPHERE_CONT_INFO_CLASS;
                isWebsphere = true;
            }
        }

        if (containerInfoClass == null) {
            ObjectInstance objInstance = findMBeanObject("Catalina:type=Server");
            if (objInstance != null) {
                containerInfoClass = TOMCAT_CONT_INFO_CLASS;
                isTomcat = true;
            } else {
                objInstance = findMBeanObject("Tomcat:type=Server");
                if (objInstance != null) {
                    containerInfoClass = TOMCAT_CONT_INFO_CLASS;
                    isTomcat = true;
                }
            }
        }

        if (containerInfoClass == null) {
            ObjectInstance objInstance = findMBeanObject("jboss.modules:type=ModuleLoader,name=LocalModuleLoader-2");
            if (objInstance != null) {
                containerInfoClass = JBOSS7_CONT_INFO_CLASS;
                isJboss = true;
                waitForLogManager = true;  // make sure log manager is instantiated
            }

            if (containerInfoClass == null) {
                // Falls back to the generic container when every check fails, so the result is
                // never null.
                containerInfoClass = GENERIC_CONT_INFO_CLASS;
            }
        }
        
        return containerInfoClass;
    }

    private static ObjectInstance findMBeanObject(String objStr) {
        try {
            MBeanServerConnection mBeanServerConnection = null;
            InitialContext ctx = new InitialContext();

            try {
                // The first name is tried first; on a naming error the second name is tried, and
                // otherwise the platform MBean server is used.
                mBeanServerConnection = (MBeanServerConnection) ctx.lookup("java:comp/env/jmx/runtime");
            } catch (NamingException e) {
                try {
                    mBeanServerConnection = (MBeanServerConnection) ctx.lookup("java:comp/jmx/runtime");
                } catch (Exception e1) {
                    // fall back to the platform MBean server below
                }
            }

            if (mBeanServerConnection == null) {
                mBeanServerConnection = ManagementFactory.getPlatformMBeanServer();
            }

            ObjectName objectName = new ObjectName(objStr);
            // getObjectInstance throws when the name is not registered, and the catch turns that
            // into null.
            return mBeanServerConnection.getObjectInstance(objectName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Retrieves properties from a properties file. If an exception happens it
     * is logged to logger.
     *
     * @param pathToFile the path to properties file
     * @param logger a logger instance to be used for logging
     * @return a set of properties read, empty properties if some exception
     * happens
     */
    public static Properties readProperties(String pathToFile, Logger logger) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathToFile);
            String osName = System.getProperty("os.name");
            // On Windows each backslash is doubled before loading so paths like C:\dir are not
            // read as escape sequences.
            if (osName != null && osName.toLowerCase().contains("win")) {
                Reader reader = preparePropertyFile(inputStream);
                properties.load(reader);
            } else {
                properties.load(inputStream);
            }
        } catch (IOException ex) {
            LogUtil.log(logger, Level.SEVERE, "Failed to read '" + pathToFile + "'", ex);
        } catch (IllegalArgumentException ex) {
            LogUtil.log(logger, Level.SEVERE, "Failed to read '" + pathToFile + "'. "
                    + "On Windows setup, backslash characters used in path definition should be escaped "
                    + "or replaced with forward slash characters. ", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.log(logger, Level.SEVERE, "Failed to close input stream for " + pathToFile, e);
                }
            }
        }
        return properties;
    }

    private static Reader preparePropertyFile(InputStream inputStream) throws IOException {
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        // The file is decoded as UTF-8 here, while the non-Windows path loads bytes as ISO 8859-1.
        Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        reader = new BufferedReader(inputStreamReader);
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line is trimmed and doubled, so an intended escape such as \n becomes a literal
            // backslash and n.
            line = line.trim();
            result.append(line.replace("\\", "\\\\"));
            result.append("\n");
        }
        // Closing the reader also closes the file stream, which readProperties then closes again.
        reader.close();
        return new StringReader(result.toString());
    }

    /**
     * Retrieves properties from an input stream. If an exception happens it is
     * logged to logger and empty Properties instance is returned. Note that
     * input stream is always closed by this method.
     *
     * @param inputStream an input stream to be read
     * @param location path to the input stream, used only for logging
     * @param logger a logger instance to be used for logging
     * @return a set of properties read, empty properties if some exception
     * happens
     */
    public static Properties readProperties(InputStream inputStream, String location, Logger logger) {
        Properties properties = new Properties();
        try {
            // Unlike the path overload, no backslash doubling is done here on any OS.
            properties.load(inputStream);
        } catch (IOException ex) {
            LogUtil.log(logger, Level.SEVERE, "Failed to read properties from '" + location + "'", ex);
        } catch (IllegalArgumentException ex) {
            LogUtil.log(logger, Level.SEVERE, "Failed to read properties from '" + location + "'. "
                    + "On Windows setup, backslash characters used in path definition should be escaped "
                    + "or replaced with forward slash characters. ", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.log(logger, Level.SEVERE, "Failed to close input stream read from '" + location + "'", e);
                }
            }
        }
        return properties;
    }

    /**
     * Writes properties to a properties file. If an exception happens it is
     * logged to logger.
     *
     * @param pathToFile the path to properties file
     * @param properties a set of property values to be written to file
     * @param logger a logger instance to be used for logging
     */
    public static void writeProperties(String pathToFile, Properties properties, Logger logger) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(pathToFile);
            // A null comment writes only the date line as a header.
            properties.store(outputStream, null);
        } catch (IOException e) {
            LogUtil.log(logger, Level.SEVERE, "Failed to write properties to file " + pathToFile, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.log(logger, Level.SEVERE, "Failed to close output stream for file " + pathToFile, e);
                }
            }
        }
    }

    /**
     * Retrieves resource as an input stream contained by a file.
     *
     * @param pathToFile path to file containing a resource
     * @param logger a logger to be used for logging purpose
     * @param level a level to be used for logging
     * @return an input stream with desired resource
     */
    public static InputStream getInputStream(String pathToFile, Logger logger, Level level) {
        // Returns null when the file cannot be opened; the caller owns and must close a returned
        // stream.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathToFile);
        } catch (IOException ex) {
            LogUtil.log(logger, level, "Failed to read resource " + pathToFile, ex);
        }
        return inputStream;
    }

    /**
     * Retrieves resource as an input stream using the specified URL.
     *
     * @param url URL of a resource
     * @param logger a logger to be used for logging purpose
     * @param level a level to be used for logging
     * @return an input stream with desired resource
     */
    public static InputStream getInputStream(URL url, Logger logger, Level level) {
        InputStream inputStream = null;
        try {
            inputStream = url.openStream();
        } catch (IOException ex) {
            // Returns null on failure, logged at the caller-chosen level.
            LogUtil.log(logger, level, "Failed to read resource " + url, ex);
        }
        return inputStream;
    }
}
