package oracle.apmaas.agent.instrumentation.loaders;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads action classes from the action jars, with the application class loader as parent, so an
 * action sees the classes of the application it observes. Null jar URLs mean no action jars.
 */
public class ActionClassLoader extends URLClassLoader {

    public ActionClassLoader(URL[] jarUrls, ClassLoader parent) {
        // URLClassLoader rejects a null URL array, so null becomes an empty one.
        super(jarUrls == null ? new URL[0] : jarUrls, parent);
    }
}
