/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Marks value arrays that hold sensitive data, so that they can be told apart from ordinary ones.
 * Arrays compare by identity, so the weak map keys on the array itself.
 */
public class InstrumentationSupport {

    private static final Map<Object[], Boolean> SENSITIVE_ARRAYS =
        Collections.synchronizedMap(new WeakHashMap<Object[], Boolean>());

    public static Object[] toSensitive(Object[] values) {
        if (values != null) {
            SENSITIVE_ARRAYS.put(values, Boolean.TRUE);
        }
        return values;
    }

    public static Object[] toSensitive(int size) {
        return toSensitive(new Object[size]);
    }

    public static boolean isSensitiveArray(Object[] values) {
        return values != null && SENSITIVE_ARRAYS.containsKey(values);
    }
}
