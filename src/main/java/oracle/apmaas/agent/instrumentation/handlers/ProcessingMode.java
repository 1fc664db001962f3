package oracle.apmaas.agent.instrumentation.handlers;

/**
 *	Indicates whether the invocation is currently 
 *	inbound/outbound/wire. 
 */
public enum ProcessingMode {
   Inbound,
   Outbound,
   Wire;
}
