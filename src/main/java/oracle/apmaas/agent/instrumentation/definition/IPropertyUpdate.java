package oracle.apmaas.agent.instrumentation.definition;

/**
 * Interface which allows registration for updates to changes in properties.
 *
 */
public interface IPropertyUpdate {
	/**
	 * Called with the name of the property whose value has changed, so the implementer can read it
	 * again.
	 */
	public void updatedProperty(String propertyName);
}
