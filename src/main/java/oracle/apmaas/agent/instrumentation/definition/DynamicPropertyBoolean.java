/*
 * Keeps a boolean setting current: the constructor reads it from GlobalDefinitions, then registers
 * itself so each update notification re-reads the value into a volatile field other threads read
 * directly.
 */
package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

public class DynamicPropertyBoolean implements IPropertyUpdate{

	public DynamicPropertyBoolean(String propertyName, boolean defaultValue){
		value = GlobalDefinitions.getBoolean(propertyName, defaultValue);
		GlobalDefinitions.registerForValueUpdate(propertyName, this);
	}
	

	public DynamicPropertyBoolean(String propertyName){
		this(propertyName, false);
	}
	
	@Override
	public void updatedProperty(final String propertyName) {
		value = GlobalDefinitions.getBoolean(propertyName, false);
	}
	
	public volatile boolean value;
}
