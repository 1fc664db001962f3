/*
 * Caches an int setting: construction reads it from GlobalDefinitions with a fallback and
 * registers for updates, after which updatedProperty refreshes the volatile value field that
 * readers use directly.
 */
package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

public class DynamicPropertyInt implements IPropertyUpdate{

	public DynamicPropertyInt(String propertyName, int defaultValue){
		value = GlobalDefinitions.getInt(propertyName, defaultValue);
		GlobalDefinitions.registerForValueUpdate(propertyName, this);
	}
	

	public DynamicPropertyInt(String propertyName){
		this(propertyName, 0);
	}
	
	@Override
	public void updatedProperty(final String propertyName) {
		value = GlobalDefinitions.getInt(propertyName, 0);
	}
	
	public volatile int value;
}
