/*
 * Caches a long setting: construction reads it from GlobalDefinitions with a fallback and
 * registers for updates, after which updatedProperty refreshes the volatile value field that
 * readers use directly.
 */
package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

public class DynamicPropertyLong implements IPropertyUpdate{

	public DynamicPropertyLong(String propertyName, long defaultValue){
		value = GlobalDefinitions.getLong(propertyName, defaultValue);
		GlobalDefinitions.registerForValueUpdate(propertyName, this);
	}
	

	public DynamicPropertyLong(String propertyName){
		this(propertyName, 0L);
	}
	
	@Override
	public void updatedProperty(final String propertyName) {
		value = GlobalDefinitions.getLong(propertyName, 0L);
	}
	
	public volatile long value;
}
