package oracle.apmaas.agent.instrumentation.loaders;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the regular files whose names end with ".jar".
 */
public class JarFileFilter implements FileFilter {

    public boolean accept(File file) {
        // The suffix check is case-sensitive, so "A.JAR" is rejected. Directories are never
        // accepted.
        return file.isFile() && file.getName().endsWith(".jar");
    }
}
