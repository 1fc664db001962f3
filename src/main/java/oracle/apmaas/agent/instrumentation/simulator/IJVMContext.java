/*
 * Declares a property store contract: string values and object references, each set and read by
 * property name.
 */
package oracle.apmaas.agent.instrumentation.simulator;

public interface IJVMContext
{
    public void setPropertyValue(String propname, String propval);

    public String getPropertyValue(String propname);

    public void setPropertyReference(String propname, Object propval);

    public Object getPropertyReference(String propname);
}
