package oracle.apmaas.agent.instrumentation.handlers;

/**
 * Represents information to be sent back on a response.
 */
public class ResponsePropagationInfo {
	public byte version = PropagationInfo.VERSION_1;
	
	/** provide some context for the response */
	public byte context = 0;

	/** The callee id sent back with the response */
	public Object calleeId;

	/**
	 * Bit flags that are combined in the context field.
	 */
	private static final byte CTX_REPORTED_INSTANCES = 0x1;
	private static final byte CTX_RESPONSE_CALLEEID = 0x2;

	public void setReportedRequestInstances() {
		context |= CTX_REPORTED_INSTANCES;
	}

	public boolean hasReportedRequestInstances() {
		return (context & CTX_REPORTED_INSTANCES) == CTX_REPORTED_INSTANCES;
	}
	
	public void setCalleeId(Object cId) {
		// A non-null id sets the flag, but a null id does not clear a flag set earlier.
		if (cId != null)
			setResponseCalleeId();
		this.calleeId = cId;
	}

	public void setResponseCalleeId() {
		context |= CTX_RESPONSE_CALLEEID;
	}

	public boolean hasResponseCalleeId() {
		return (context & CTX_RESPONSE_CALLEEID) == CTX_RESPONSE_CALLEEID;
	}

	@Override
	public String toString() {
		// The parts of the string are joined without separators.
		return "reportedInstance:" + hasReportedRequestInstances() + "responseCalleeId:" + hasResponseCalleeId() + "calleeId:"
				+ calleeId;
	}

}
