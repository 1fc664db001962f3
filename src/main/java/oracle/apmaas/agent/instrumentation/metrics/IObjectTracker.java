/*
 * Declares an object tracker reporting per-class reference counts, allocated memory and a text
 * dump.
 */
package oracle.apmaas.agent.instrumentation.metrics;

public interface IObjectTracker {
     public void track(Object object);
    public int getReferenceCount(Class clazz);
    public long getAllocatedMemory(Class clazz);
    public String dump();

}
