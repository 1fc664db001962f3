package oracle.apmaas.agent.instrumentation.definition;

/**
 * Interface through which various means of injecting properties can be accessed.
 */
public interface IPropertyProvider {

    /**
     * Retrieve the property corresponding to the given key.
     */
    public String getProperty(String key);

    /**
     * Retrieves an object associated with a given key, which is not necessarily a string.
     */
    public Object getPropertySetting(String key);

}
