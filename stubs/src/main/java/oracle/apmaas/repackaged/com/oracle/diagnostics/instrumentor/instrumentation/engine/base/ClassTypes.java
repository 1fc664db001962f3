/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;

/**
 * A class being matched: its dotted name and, found only when asked, all its super types. Super
 * types are read from the class files that the class loader serves as resources, so matching never
 * loads an application class; a loaded class is described through reflection instead. The class
 * files read are kept, so frame computation reads each one once.
 */
class ClassTypes {

    private final String name;
    private final ClassLoader loader;
    private final Class<?> loaded;
    private final String superName;
    private final String[] interfaces;
    private final Map<String, ClassReader> readers = new HashMap<String, ClassReader>();
    private Set<String> superTypes;

    /** A class from its class file. */
    ClassTypes(ClassLoader loader, ClassReader reader) {
        this.name = reader.getClassName().replace('/', '.');
        this.loader = loader;
        this.loaded = null;
        this.superName = reader.getSuperName();
        this.interfaces = reader.getInterfaces();
        readers.put(reader.getClassName(), reader);
    }

    /** A class already loaded. */
    ClassTypes(Class<?> loaded) {
        this.name = loaded.getName();
        this.loader = loaded.getClassLoader();
        this.loaded = loaded;
        this.superName = null;
        this.interfaces = null;
    }

    String getName() {
        return name;
    }

    /** The dotted names of every super class and interface, nearest first. */
    Set<String> getSuperTypes() {
        if (superTypes == null) {
            Set<String> found = new LinkedHashSet<String>();
            if (loaded != null) {
                collect(loaded, found);
                found.remove(name);
            } else {
                List<String> pending = new ArrayList<String>();
                if (superName != null) {
                    pending.add(superName);
                }
                Collections.addAll(pending, interfaces);
                while (!pending.isEmpty()) {
                    String internalName = pending.remove(0);
                    if (found.add(internalName.replace('/', '.'))) {
                        ClassReader reader = reader(internalName);
                        if (reader != null) {
                            if (reader.getSuperName() != null) {
                                pending.add(reader.getSuperName());
                            }
                            Collections.addAll(pending, reader.getInterfaces());
                        }
                    }
                }
            }
            superTypes = found;
        }
        return superTypes;
    }

    private static void collect(Class<?> type, Set<String> found) {
        if (type != null && found.add(type.getName())) {
            collect(type.getSuperclass(), found);
            for (Class<?> implemented : type.getInterfaces()) {
                collect(implemented, found);
            }
        }
    }

    /** A class file read through the loader's resources; null when it cannot be found. */
    ClassReader reader(String internalName) {
        if (!readers.containsKey(internalName)) {
            readers.put(internalName, read(loader, internalName));
        }
        return readers.get(internalName);
    }

    private static ClassReader read(ClassLoader loader, String internalName) {
        String resource = internalName + ".class";
        try {
            InputStream in = loader != null ? loader.getResourceAsStream(resource)
                                            : ClassLoader.getSystemResourceAsStream(resource);
            if (in == null) {
                return null;
            }
            try {
                return new ClassReader(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A class is allowed when it matches one include pattern (or there are none) and no exclude
     * pattern; patterns are dotted names in which '*' matches any characters.
     */
    static boolean isAllowed(String className, String[] includes, String[] excludes) {
        if (includes != null && includes.length > 0 && !matchesAny(className, includes)) {
            return false;
        }
        return excludes == null || !matchesAny(className, excludes);
    }

    private static final ConcurrentHashMap<String, Pattern> PATTERNS = new ConcurrentHashMap<String, Pattern>();

    private static boolean matchesAny(String className, String[] patterns) {
        for (String pattern : patterns) {
            if (pattern == null) {
                continue;
            }
            Pattern compiled = PATTERNS.get(pattern);
            if (compiled == null) {
                compiled = PointcutExpression.glob(pattern.trim());
                PATTERNS.put(pattern, compiled);
            }
            if (compiled.matcher(className).matches()) {
                return true;
            }
        }
        return false;
    }
}
