/*
 * Provides the JVM agent entry points. premain registers the WLDF filter preprocessor and a
 * CustomTransformer at JVM start. agentmain handles runtime attach and detach from a
 * properties-formatted argument string: it prepares the config and log directories under the agent
 * home, adds or removes the shared preprocessor, and then starts a retransformation of the loaded
 * classes through ClassRetransformer. instSingleton holds the Instrumentation in use and is how a
 * second load is detected.
 */
package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.io.StringReader;
import java.lang.instrument.Instrumentation;
import java.security.CodeSource;
import java.util.Properties;

import oracle.apmaas.agent.instrumentation.custom.CustomTransformer;
import oracle.apmaas.agent.instrumentation.util.FileUtil;

public class Agent {
    // Instrumentation instance stored by premain or agentmain for later use
    private static Instrumentation instSingleton = null;

    public static void premain(String args, Instrumentation inst) {
        if (instSingleton != null) {
            System.err.println("Multiple -javaagent...instrumentation.jar args");
        } else {
                try {
                    System.setProperty("oracle.apmaas.agent.type", "premain");
                    // Instrumentation calls transformers in the order they were registered, so
                    // CustomTransformer sees the bytes the WLDF preprocessor has already woven.
                    inst.addTransformer(new WldfFilterPreProcessor());
                    inst.addTransformer(new CustomTransformer());
                    // Set only after both transformers are registered. If registration throws,
                    // this stays null and a later load is not rejected.
                    instSingleton = inst;
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    // ...and do not throw further round
                    th.printStackTrace();
                }
        }
    }




    private static WldfFilterPreProcessor transformer = null;
    private static final String AGENT_CONFIG_HOME = "agentConfigHome";

    /**
     * Falls back to a computed agent home when agentConfigHome is missing or empty. The packaged
     * config is copied only when AgentStartup.properties is absent, and the rootConfigDir property
     * is set only if that copy succeeds. mkdir creates a single directory level only.
     */
    private  static void initConfiguration(Properties properties) {
        String agentHome = properties.getProperty(AGENT_CONFIG_HOME);
        if (agentHome == null || agentHome.isEmpty()) {
            agentHome = DirectoryLocation.determineAgentHomeFallbackApproach(null);
        }

        String rootConfigDir = FileUtil.appendPath(agentHome, "config");
        String pathToPropertyFile = FileUtil.appendPath(rootConfigDir, "AgentStartup.properties");
        if (!new File(pathToPropertyFile).exists()) {
            String sourceConfigDir = getConfigDir();
            try {
                FileUtil.copy(new File(sourceConfigDir), new File(rootConfigDir), false);
                System.setProperty("oracle.apmaas.agent.rootConfigDir", rootConfigDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String logDir = FileUtil.appendPath(agentHome, "logs");
        File logDirFile = new File(logDir);
        if (!logDirFile.exists()) {
            logDirFile.mkdir();
        }
    }

    /**
     * Goes three directories up from the agent jar's location and appends "config". For example, a
     * jar at /opt/a/b/c/x.jar gives /opt/a as the base. If a step throws, the exception is
     * swallowed and whatever path held at that point is returned.
     */
    private static String getConfigDir() {
        String path = null;
        try {
            CodeSource codeSource = Agent.class.getProtectionDomain().getCodeSource();
            path = codeSource.getLocation().toURI().getPath();
            File file = new File(path);
            String agentPath = file.getParentFile().getParentFile().getParentFile().getPath();
            path = FileUtil.appendPath(agentPath, "config");
        } catch (Exception e) {
        }

        return path;
    }


    /**
     * args is parsed as a properties string, e.g. "load=true\nagentConfigHome=/x". If load is
     * missing or is anything but "true", or args is null, the call is treated as an unload.
     */
    public static void agentmain(String args, Instrumentation inst) throws Exception {
        Properties properties = new Properties();
        // Null args are parsed as an empty string, so "load" is missing and the call is treated as
        // an unload.
        properties.load(new StringReader(args == null ? "" : args));
        initConfiguration(properties);
        // Boolean.valueOf ignores case, so "load=TRUE" also loads, while "load=yes" unloads.
        boolean isLoad = Boolean.valueOf(properties.getProperty("load"));
        // Only a repeated load is rejected. An unload still goes through while an instance is
        // active.
        if (instSingleton != null && isLoad) {
            System.err.println("Multiple -javaagent...instrumentation.jar args");
        } else {
            System.setProperty("oracle.apmaas.agent.type", "agentmain");
            if (isLoad) {
                if (transformer == null) {
                    transformer = new WldfFilterPreProcessor();
                }
                // The second argument registers the transformer as able to retransform, which
                // retransformAll needs in order to reapply it to classes that are already loaded.
                inst.addTransformer(transformer, true);
                instSingleton = inst;
            } else {
                if (transformer != null) {
                    instSingleton.removeTransformer(transformer);
                    // Suspend all combos created
                    APMInstrumentationSupport.suspendActionExecutions();
                    AgentSignalSender.signalAgentShutdown();

                    // Clear singleton
                    instSingleton = null;

                }
            }
            // Runs after both load and unload. After an unload, the transformer has already been
            // removed, so the classes it selects are rebuilt without it.
            ClassRetransformer classRetransformer = ClassRetransformer.getInstance();
            classRetransformer.setInstrumentation(inst);
            classRetransformer.setPrimaryTransformer(transformer);
            classRetransformer.retransformAll();
            // Cleared only after retransformAll has started, because the retransformer keeps its
            // own reference to pick which classes to retransform.
            if (!isLoad) {
                transformer = null;
            }
        }
    }

    /**
     * Method that provides locally saved instrumentation instance (if available)
     *
     * @return Instrumentation instance as set up by premain or agentmain
     */
    public static Instrumentation getInstSingleton() {
        // Null before any load and after an unload.
        return instSingleton;
    }
}
