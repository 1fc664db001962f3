/*
 * Builds one URLClassLoader over the jars in the "agent" folder of the agent base directory,
 * caches it, and loads agent classes and handler instances by name through it. A static
 * initializer calls getInstance once at class load. getInstance takes its jar list from getURLs,
 * which uses getAgentLibDir to find the directory. getObjectInstance, getInvocationHandler and
 * getClass all go through getInstance, so they can retry a build that failed earlier. A static
 * extractor object is also held here for callers to set and read.
 */
package oracle.apmaas.agent.instrumentation.loaders;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.util.FileUtil;

/**
 * Loads the agent runtime jars through a dedicated URL class loader.
 */
public class AgentClassLoader {

    /**
     * Stays null until a loader is built. When the useThreadCL property is set it is never filled,
     * and each call returns the caller's context loader instead.
     */
    private static URLClassLoader ourInstance;
    private static final boolean debugAgentLoader;

    static {
        // Only whether the property is present matters; its value is ignored.
        debugAgentLoader= GlobalDefinitions.getProperty("oracle.apmaas.agent.debugAgentLoader")!=null;
    }

    static {
        try {
            // A failure is printed and swallowed so that loading this class still succeeds.
            // ourInstance then stays null and later calls try again. ThreadDeath is rethrown so a
            // thread stop is not absorbed.
            getInstance();
        } catch (ThreadDeath td) {
            throw  td;
        } catch (Throwable e) {
            System.err.println("APMAgent: could not initialize the agent classloader, please check the agent installation");
            e.printStackTrace();
        }
    }

    public static ClassLoader getInstance() {
        if (null == ourInstance) {
            ClassLoader current = Thread.currentThread().getContextClassLoader();

            if (GlobalDefinitions.getProperty("oracle.apmaas.agent.classloader.useThreadCL")!=null) return current;

            URL[] urls = getURLs();

            ClassLoader systemCl = ClassLoader.getSystemClassLoader();

            if (debugAgentLoader) {
                System.err.println("Printing Stack For AgentClassLoader Instantiation");
                System.err.println("THIS IS NOT AN EXCEPTION - JUST A STACK TRACE FOR THE CALL");
                new Exception().printStackTrace();

                System.out.println("System Class Loader = " + systemCl);
                System.out.println("AgentClassLoader's  Class Loader = " + AgentClassLoader.class.getClassLoader());
                System.out.println("Thread Context Class Loader = " + current);
                System.out.println("Dumping Thread Context Class Loader Heirarchy upto System Class Loader");
            }


            // Walks up from the context loader. For example, context → application loader → system
            // loader ends with parent set to the system loader, which then becomes the agent
            // loader's parent.
            ClassLoader parent = current;

            while (parent!=null && parent!=systemCl) {

                // On a loader of this class name, parent and current both point at it and the walk
                // stops there.
                if (parent.getClass().getName().equals("com.ibm.ws.bootstrap.ExtClassLoader")) {
                    current=parent;
                    break;
                }

                parent = parent.getParent();

                if (debugAgentLoader) {
                    System.out.println("TCCL Parent Class Loader = " + parent);
                }
            }

            if (debugAgentLoader) {
                System.out.println("Setting Class Loader " + current + " as parent class loader for AgentClassLoader");
            }

            // parent is null only if the chain ended without meeting the system loader; the
            // context loader is used then.
            ourInstance=URLClassLoader.newInstance(urls,parent!=null?parent:current);
        }

        return ourInstance;
    }

    /**
     * Adds every regular file the jar filter accepts, in listFiles order, and not only the runtime
     * jar. A file whose URL cannot be built is printed and skipped. Throws IllegalStateException
     * when no runtime jar (ApmAgentRuntime.jar or ApmAgentRuntime-*.jar) is present.
     */
    static URL[] getURLs()
    {
        boolean agentLibraryFound = false;
        String agentLibDir=getAgentLibDir();
        if (agentLibDir==null) {
            throw new IllegalStateException("The system property oracle.apmaas.agent.classloader.baseDir is not set. APM agent will be disabled.");
        }
        String agentClassloaderDir = FileUtil.appendPath(agentLibDir, "agent");
        File dirObj = new File(agentClassloaderDir);
        FileFilter fileFilter = new JarFileFilter();
        File[] files = dirObj.listFiles(fileFilter);
        // listFiles gives null when the directory is missing or cannot be read. An empty directory
        // instead fails at the runtime-jar check below.
        if (files == null) {
                throw new IllegalStateException("No jars found in " + agentClassloaderDir + " agent will be disabled.");
        }
            List<URL> jarUrls= new ArrayList<URL>();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    if ("ApmAgentRuntime.jar".equals(file.getName())) {
                            agentLibraryFound = true;
                        } else if(file.getName().startsWith("ApmAgentRuntime-") && file.getName().endsWith(".jar")) {
                            agentLibraryFound=true;
                        }
                        URI uri;
                        try {
                            uri = file.toURI();
                            URL url = uri.toURL();
                            jarUrls.add(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
            }
            if(!agentLibraryFound){
                throw new IllegalStateException("Agent libraries cannot be found at directory "+agentClassloaderDir+" Agent will be disabled.");
        }
        return jarUrls.toArray(new URL[jarUrls.size()]);
    }
    
    /**
     * The baseDir property takes precedence over the DirectoryLocation lookup.
     */
    public static String getAgentLibDir() {
        String dir = GlobalDefinitions.getProperty("oracle.apmaas.agent.classloader.baseDir");
        if (dir==null) {
            dir= DirectoryLocation.getAgentLibDirectory(null);
        }
        return dir;
    }
    
    private AgentClassLoader() {
    }

    /**
     * A null from getObjectInstance passes through the cast. A loaded class that is not an
     * InvocationHandler throws ClassCastException here, outside any catch.
     */
    public static InvocationHandler getInvocationHandler(String handlerClassName) {
    	return (InvocationHandler) getObjectInstance(handlerClassName);
    }
    
    /**
     * Kept as a plain Object; this class only stores and returns it.
     */
    private static Object extractor = null;
    public static void setExtractor(Object httpExtractor) {
        extractor = httpExtractor;
    }
    public static Object getExtractor() {
        return extractor;
    }

    public static InvocationHandler getInvocationHandler() {
    	return getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");
    }
 
    /**
     * Initializes the class and calls its no-arg constructor. Any failure prints the class name
     * and returns null, so callers must check for null.
     */
    public static Object getObjectInstance(String agentClassName)
    {
        try {
            Class clazz = Class.forName(agentClassName,true,getInstance());
            
            return clazz.newInstance();
        } catch (ThreadDeath td) {
        	throw td;
        } catch(Throwable t) {
        	//Throwable used to catch errors like NoClassDefFound etc
            System.out.println("Handler initialization failed. Handler: " + agentClassName);
        }
        
        return null;
    }
   
    
    /**
     * Same lookup as getObjectInstance, but without creating an instance. It fails silently with
     * null.
     */
    public static Class getClass(String agentClassName)
    {
        try {
            return Class.forName(agentClassName,true,getInstance());
        } catch (ThreadDeath td) {
        	throw td;
        } catch(Throwable e) {
            return null;
        }

    }

    
}
