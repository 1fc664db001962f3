/*
 * Mirrors a string setting: construction reads it from GlobalDefinitions and registers for
 * updates, and each notification replaces the volatile value, with no fallback supplied.
 */
package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

public class DynamicPropertyString implements IPropertyUpdate{

	public DynamicPropertyString(String propertyName){
		value = GlobalDefinitions.getProperty(propertyName);
		GlobalDefinitions.registerForValueUpdate(propertyName, this);
	}
	
	@Override
	public void updatedProperty(final String propertyName) {
		value = GlobalDefinitions.getProperty(propertyName);
	}
	
	public volatile String value;
}
