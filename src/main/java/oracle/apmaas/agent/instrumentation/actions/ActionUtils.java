/*
 * Helpers that actions call to read a joinpoint's runtime data from a LocalHolder: the receiver,
 * the parameters, the class and its loader, the reflective Method or Constructor, and a log dump
 * of all of these. For a non-static joinpoint the holder's args array carries 'this' at index 0,
 * so the parameter helpers shift by one. A PlaceholderJoinPoint already carries reflective
 * objects, which are returned directly. For a SimpleJoinPoint the class is loaded by name, and the
 * member is found by walking declared members, then interfaces, then superclasses. The walk
 * compares a hash of the member's name and parameter type names with a hash built the same way
 * from the bytecode name and descriptor by calculateMethodHash. Any other joinpoint kind yields
 * null.
 */
package oracle.apmaas.agent.instrumentation.actions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.APMInstrumentationSupport.PlaceholderJoinPoint;
import oracle.apmaas.agent.instrumentation.APMInstrumentationSupport.SimpleJoinPoint;
import oracle.apmaas.agent.instrumentation.AbstractFilterPreProcessor;
import oracle.apmaas.agent.instrumentation.util.LogUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.repackaged.objectweb.asm.Type;

/**
 * Utilities used by Actions
 */
public class ActionUtils {

    /**
     * Logger
     */
    public static Logger LOGGER = AbstractFilterPreProcessor.logger;

    /**
     * Bytecode name of a constructor; it feeds the constructor hash and decides whether a
     * SimpleJoinPoint names a constructor.
     */
    private static final String INIT_NAME = "<init>";

    /**
     * Get 'this' at the specified joinpoint.
     */
    public static Object getThis(LocalHolder holder, Object[] args) {
        // A static joinpoint has no receiver, so args[0] would be a real parameter; a null or
        // empty array also yields null.
        if (holder.jp.isStatic() || args == null || args.length <= 0) {
            return null;
        }
        return args[0];
    }

    /**
     * Get param at the specified joinpoint
     *
     * @param index counting from 0
     */
    public static Object getParam(LocalHolder holder, Object[] args, int index) {
        // Static joinpoints keep parameters at their own index, so index 1 of a two-element array
        // returns args[1].
        if (holder.jp.isStatic()) {
            if (args == null || index >= args.length) {
                return null;
            }
            return args[index];
        } else {
            // 'this' occupies slot 0, so parameter i sits at i + 1; with args of length 3, index 1
            // returns args[2] and index 2 returns null.
            if (args == null || index >= args.length - 1) {
                return null;
            }
            return args[index + 1];
        }
    }

    /**
     * Get param count at the specified joinpoint
     */
    public static int getParamCount(LocalHolder holder, Object[] args) {
        int paramCount = 0;
        if (args == null) {
            return paramCount;
        }
        // The count excludes the leading 'this' slot for instance joinpoints, so three args give
        // two parameters.
        if (holder.jp.isStatic()) {
            paramCount = args.length;
        } else {
            paramCount = args.length - 1;
        }
        return paramCount;
    }

    /**
     * Get params at the specified joinpoint
     *
     * @return NULL if the holder has no args
     */
    public static Object[] getParams(LocalHolder holder) {
        Object[] args = holder.args;
        if (args == null) {
            return null;
        }
        // A new array is built only here; a static joinpoint, or an empty array, returns
        // holder.args itself, so writes to the result change the holder.
        if (args.length > 0 && !holder.jp.isStatic()) {
            // instance method, 'this' is an implicit arg, so adjust
            Object[] newArgs = new Object[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, args.length - 1);
            return newArgs;
        } else
        // static method
        {
            return args;
        }
    }

    /**
     * Get classloader of class, method, or constructor of the specified joinpoint.
     *
     * @return the ClassLoader of the joinpoint (may return NULL)
     */
    public static ClassLoader getJoinpointClassLoader(LocalHolder holder) {
        // A placeholder already holds the loaded Class, so its loader is read from that Class.
        if (holder.jp instanceof PlaceholderJoinPoint) {
            return ((PlaceholderJoinPoint) holder.jp).getJoinpointClass().getClassLoader();
        } else if (holder.jp instanceof SimpleJoinPoint) // if simple joinpoint
        {
            return ((SimpleJoinPoint) holder.jp).getClassLoader();
        } else {
            return null;
        }
    }

    /**
     * Get class, method, or constructor of the specified joinpoint.
     *
     * @return the Class of the joinpoint as a java Class (may return NULL)
     */
    public static Class getJoinpointClass(LocalHolder holder) {
        // Both branches return a Class; only the simple branch resolves it by name, and it returns
        // null when loading fails.
        if (holder.jp instanceof PlaceholderJoinPoint) {
            return ((PlaceholderJoinPoint) holder.jp).getJoinpointClass();
        } else if (holder.jp instanceof SimpleJoinPoint) // if simple joinpoint
        {
            // Bytecode names use '/', while Class.forName needs '.', so "java/util/List" becomes
            // "java.util.List".
            String className = ((SimpleJoinPoint) holder.jp).getClassName().replace('/', '.');
            ClassLoader classLoader = ((SimpleJoinPoint) holder.jp).getClassLoader();
            Class clazz = null;
            try {
                // Passing true runs the class's static initializer if it has not run yet.
                clazz = Class.forName(className, true, classLoader);
                if (clazz == null) {
                    clazz = classLoader.loadClass(className);
                }
            } catch (Exception e) {
                // Load failures are logged and swallowed, so callers see null rather than an
                // exception.
                LogUtil.log(LOGGER, Level.WARNING, " Failed to determineJoinpointClass: class=" + className, e);
            }
            return clazz;
        } else {
            return null;
        }
    }

    /**
     * Get class matching the specified target of a method-call joinpoint.
     *
     * @return the class of the joinpoint target (may return NULL)
     */
    public static Class getTargetClass(LocalHolder holder) {
        if (holder.jp instanceof PlaceholderJoinPoint) {
            return ((PlaceholderJoinPoint) holder.jp).getTargetClass();
        } else if (holder.jp instanceof SimpleJoinPoint) // if simple joinpoint
        {
            // For a simple joinpoint the target is resolved from the same class name and loader as
            // getJoinpointClass, so the two differ only in their log text.
            String className = ((SimpleJoinPoint) holder.jp).getClassName().replace('/', '.');
            ClassLoader classLoader = ((SimpleJoinPoint) holder.jp).getClassLoader();
            Class clazz = null;
            try {
                clazz = Class.forName(className, true, classLoader);
                if (clazz == null) {
                    clazz = classLoader.loadClass(className);
                }
            } catch (Exception e) {
                LogUtil.log(LOGGER, Level.WARNING, " Failed to determineTargetClass: class=" + className, e);
            }
            return clazz;
        } else {
            return null;
        }
    }

    /**
     * Get method of the specified joinpoint
     *
     * @return may return NULL
     */
    public static Method getMethod(LocalHolder holder) {
        if (holder.jp instanceof PlaceholderJoinPoint) {
            return ((PlaceholderJoinPoint) holder.jp).getMethod();
        } else if (holder.jp instanceof SimpleJoinPoint) {
            // Resolution is by loading the target class, then searching it and its supertypes for
            // a member whose hash equals the bytecode name-and-descriptor hash.
            Class clazz = getTargetClass(holder);
            String methodName = ((SimpleJoinPoint) holder.jp).getMethodName();
            String methodDescriptor = ((SimpleJoinPoint) holder.jp).getMethodDescriptor();
            return lookupMethod(clazz, calculateMethodHash(methodName, methodDescriptor));
        } else {
            return null;
        }
    }

    /**
     * Get constructor of the specified joinpoint
     *
     * @return may return NULL
     */
    public static Constructor getConstructor(LocalHolder holder) {
        if (holder.jp instanceof PlaceholderJoinPoint) {
            return ((PlaceholderJoinPoint) holder.jp).getConstructor();
        } else if (holder.jp instanceof SimpleJoinPoint) {
            Class clazz = getTargetClass(holder);
            String methodName = ((SimpleJoinPoint) holder.jp).getMethodName();
            String methodDescriptor = ((SimpleJoinPoint) holder.jp).getMethodDescriptor();
            // Only a name equal to "<init>" is searched among constructors; any other name falls
            // through to null.
            if (INIT_NAME.equals(methodName)) {
                return lookupConstructor(clazz, calculateMethodHash(methodName, methodDescriptor));
            }
        }
        return null;
    }

    /**
     * Get parameter types of the specified joinpoint
     */
    public static Class[] getParameterTypes(LocalHolder holder) {
        // getMethod is tried first; constructors are not among the methods searched, so a
        // constructor joinpoint reaches the getConstructor branch.
        if (getMethod(holder) != null) {
            return getMethod(holder).getParameterTypes();
        } else if (getConstructor(holder) != null) {
            return getConstructor(holder).getParameterTypes();
        }
        return null;
    }

    /**
     * Lookup method
     */
    public static Method lookupMethod(Class declaringClass, int joinPointHash) {
        Method foundMethod = null;
        // declared methods
        Method[] methods = declaringClass.getDeclaredMethods();
        // Matching is by hash alone, so the first declared method whose hash equals the target
        // wins, before any inherited one.
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (calculateHash(method) == joinPointHash) {
                return method;
            }
        }
        // interface methods
        for (int i = 0; i < declaringClass.getInterfaces().length; i++) {
            foundMethod = lookupMethod(declaringClass.getInterfaces()[i], joinPointHash);
            if (foundMethod != null) {
                return foundMethod;
            }
        }
        // superclass methods
        if (declaringClass.getSuperclass() != null) {
            foundMethod = lookupMethod(declaringClass.getSuperclass(), joinPointHash);
        }
        return foundMethod;
    }

    /**
     * Lookup constructor
     */
    public static Constructor lookupConstructor(Class declaringClass, int joinPointHash) {
        // Only the superclass chain is walked here, since interfaces declare no constructors.
        for (int i = 0; i < declaringClass.getDeclaredConstructors().length; i++) {
            Constructor c = declaringClass.getDeclaredConstructors()[i];
            if (calculateHash(c) == joinPointHash) {
                return c;
            }
        }
        if (declaringClass.getSuperclass() != null) {
            return lookupConstructor(declaringClass.getSuperclass(), joinPointHash);
        }
        return null;
    }

    /**
     * Compute hashcode.
     */
    public static int calculateHash(Method method) {
        int hash = 17;
        // For foo(int) this gives 37 * (37 * 17 + "foo".hashCode()) + "int".hashCode(); int
        // overflow wraps silently, which keeps it deterministic.
        hash = 37 * hash + method.getName().hashCode();
        for (int i = 0; i < method.getParameterTypes().length; i++) {
            Class type = method.getParameterTypes()[i];
            hash = 37 * hash + type.getName().hashCode();
        }
        return hash;
    }

    /**
     * Compute hashcode.
     */
    public static int calculateHash(Constructor constructor) {
        int hash = 17;
        // The constant "<init>" is hashed instead of getName(), which returns the class name, so
        // this hash matches calculateMethodHash for a constructor descriptor.
        hash = 37 * hash + INIT_NAME.hashCode();
        for (int i = 0; i < constructor.getParameterTypes().length; i++) {
            Class type = constructor.getParameterTypes()[i];
            hash = 37 * hash + type.getName().replace('/', '.').hashCode();
        }
        return hash;
    }

    /**
     * Calculate method hash
     */
    public static int calculateMethodHash(String name, String desc) {
        int hash = 17;
        // The result must equal calculateHash for the matching reflective member, so each argument
        // is converted to the Class.getName() form before hashing.
        hash = 37 * hash + name.replace('/', '.').hashCode();
        // ASM parses a descriptor such as "(ILjava/lang/String;)V" into the argument types int and
        // String; the return type is ignored.
        Type[] argumentTypes = Type.getArgumentTypes(desc);
        for (int i = 0; i < argumentTypes.length; i++) {
            // For example, "Ljava/lang/String;" contributes "java.lang.String".hashCode(), and "I"
            // contributes "int".hashCode().
            hash = 37 * hash + convertTypeDescToReflectDesc(argumentTypes[i].getDescriptor()).hashCode();
        }
        return hash;
    }

    /**
     * Map bytecode type description to string version of class name which matches the output of Class.getName().
     */
    public static String convertTypeDescToReflectDesc(String typeDesc) {
        // Handle null types
        if (typeDesc == null) {
            return null;
        }

        // An array descriptor is kept whole, because Class.getName() of an array is also in
        // descriptor form, e.g. "[Ljava.lang.String;" once slashes become dots; an object
        // descriptor loses its leading L and trailing semicolon.
        String result = null;
        // Translate
        if (typeDesc.startsWith("[")) {
            // array
            result = typeDesc;
        } else if (typeDesc.startsWith("L") && typeDesc.endsWith(";")) {
            // object
            result = typeDesc.substring(1, typeDesc.length() - 1);
        } else if (typeDesc.equals("I")) {
            result = "int";
        } else if (typeDesc.equals("J")) {
            result = "long";
        } else if (typeDesc.equals("S")) {
            result = "short";
        } else if (typeDesc.equals("F")) {
            result = "float";
        } else if (typeDesc.equals("D")) {
            result = "double";
        } else if (typeDesc.equals("Z")) {
            result = "boolean";
        } else if (typeDesc.equals("C")) {
            result = "char";
        } else if (typeDesc.equals("B")) {
            result = "byte";
        } else {
            // Any other single code, including "V" for void, has no argument-type meaning here and
            // raises a RuntimeException.
            throw new RuntimeException("unknown primitive type " + typeDesc);
        }

        // Normalize
        return result.replace('/', '.');
    }

    /**
     * Dump (print) runtime information of a join point to the logger at INFO level
     *
     * @param holder   the information from which the join point info will be extracted
     * @param logger   where the info is to be logged
     * @param callType the type of call being dumped, e.g. 'AsyncCall', 'ApplicationCall', etc..
     */
    public static void dumpRuntimeInfo(LocalHolder holder, java.util.logging.Logger logger, String callType, boolean probeEnabled) {
        try {
            // The platform line separator keeps each logged item on its own line.
            String lineSep = System.getProperty("line.separator");

            StringBuilder sb = new StringBuilder();

            // The call type leads the message so that dumps from different actions can be told
            // apart.
            sb.append(callType).append(" - ");

            // this
            Object thisObj = getThis(holder, holder.args);
            // Nothing is written for a static joinpoint or for one with no args.
            if (thisObj != null) {
                sb.append("'this' type: ");
                sb.append(thisObj.getClass().getName());
                sb.append(" ,value: ");
                sb.append(thisObj.toString());
                sb.append(lineSep);
            }

            // args
            Object[] args = getParams(holder);
            // Null only when holder.args is null; the numbering of parameters starts at 0 and
            // excludes 'this'.
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    sb.append("arg ").append(i).append(" type: ").append(args[i] == null ? "null" : args[i].getClass().getName());
                    sb.append(" , value: ").append(args[i] == null ? "null" : args[i].toString());
                    sb.append(lineSep);
                }
            }

            // return value
            Object retval = holder.ret;
            // A null return value, including one from a method that has not returned yet, is
            // omitted rather than printed as "null".
            if (retval != null) {
                sb.append("return value: ");
                sb.append(retval.toString());
                sb.append(lineSep);
            }

            // Records that the dump happened even though the probe's action will not run.
            if (!probeEnabled) {
                sb.append("probe disabled, action skipped");
                sb.append(lineSep);
            }
            // The whole dump goes out as one INFO record with no throwable attached.
            LogUtil.log(logger, Level.INFO, sb.toString(), null);
        } catch (
                ThreadDeath td
                )

        {
            // ThreadDeath is rethrown so that a thread being stopped still terminates.
            throw td;
        } catch (
                Throwable th
                )

        {
            // Any other failure, such as a toString() that throws on a logged object, is logged at
            // WARNING and swallowed, so the dump never disturbs the instrumented call.
            LogUtil.log(logger, Level.WARNING, " Tracing failed ", th);
        }

    }
}
