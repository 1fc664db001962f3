package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;

/**
 * Interface representing a handler for invocations - this is the interface
 * that weaved snippets will use to manipulate operation information,
 * initiate and complete recording of metrics, and to manage propagation
 * information.
 */
public interface InvocationHandler {
    
    /**
     * Handles any communication required when a new inbound invocation is received
     * @param invocation {@link InvocationInfo} containing information about the new inbound invocation
     */
	public void handleInboundStart(InvocationInfo invocation);

    /**
     * Handles any communication required to complete recording of an inbound invocation
     * @param invocation {@link InvocationInfo} containing information about the new inbound invocation
     */
	public void handleInboundEnd(InvocationInfo invocation);

    /**
     * Handles any communication required when a new outbound invocation is about to occur
     * @param invocation {@link InvocationInfo} containing information about the new outbound invocation
     */
	public void handleOutboundStart(InvocationInfo invocation);

    /**
     * Handles any communication required to complete recording of an outbound invocation
     * @param invocation {@link InvocationInfo} containing information about the new outbound invocation
     */
	public void handleOutboundEnd(InvocationInfo invocation);
	

	/**
	 * The plain, V1 and response contexts are separate slots; setting one does not change the
	 * others.
	 */
	public void setPropagationContext(String propagationContext);
	public String getPropagationContext();
	public void setPropagationContextV1(String propagationContext);
	public String getPropagationContextV1();
	public void setResponsePropagationContext(String propagationContext);
	public String getResponsePropagationContext();
	
	/**
     * Retrieves whether the given {@link EntryPoint} is enabled
     * @param ep the entry point to check
     */
    public boolean isEntryPointEnabled(EntryPoint ep);

    /**
     * Retrieves the currently executing outbound
     * operation's operationId
     * @return String representing the operation id
     */
	public String getCurrentOperationId(InvocationInfo outboundInvocation);

	/**
     * Set the propagation context in the handler
     * @param ctx the {@link PropagationInfo} representing the propagation information for the outbound invocation
     */ 
	public void setPropagationContext(PropagationInfo ctx);
 
	/**
     * Retrieve the un-serialized propagation context from the handler
     * @return {@link PropagationInfo} if one was previously set
     */
	public PropagationInfo getUnserializedPropagationContext();

	/**
     * Write the request type contexts for the currently
     * executing outbound operation to flow contexts.
     * These flow context are persisted and flow across
     * invocations as per the callgraph of the application
     * @param outboundInvInfo {@link InvocationInfo} containing the
     * outbound call for which context must be written
     */
	public void writeFlowContext(InvocationInfo outboundInvInfo);
   
	/**
     * Refresh the request type contexts for the currently
     * executing outbound operation to flow contexts.
     * These flow context are persisted and flow across
     * invocations as per the callgraph of the application
     * @param outboundInvInfo {@link InvocationInfo} containing the
     * outbound call for which context must be written
     */
	public void refreshFlowContext(InvocationInfo outboundInvInfo);
   
	/**
     * Read any active request type contexts
     * for the currently executing inbound operation and
     * retrieves additional information associated with
     * the  active request type(s)
     * @param inboundInvInfo {@link InvocationInfo} containing
     * information about the currently executing inbound operation
     * @return An {@link InvocationInfo} with information from the currently active request type
     */
    public InvocationInfo readFlowContext(InvocationInfo inboundInvInfo);
    
	/**
     * Clears any active request type contexts
     */
	public void clearFlowContext(InvocationInfo inInvInfo);

	/**
	 * Returns whether the associated instance needs discovery of its context.
	 */
	public boolean needsDiscovery(Object instance);
	
	/**
     * Informs the handler that a previously created operation
     * ID has been replaced by a new one - this keeps flow
     * context maps consistent 
     * @param invInfo the invocation information associated with the operation that has been started.
     * @param oldOperationId Object operationID without sequence number
     * @param newOperationId Object operationID with sequence number
     */
	public void resetOperationId(InvocationInfo invInfo, Object oldOperationId, Object newOperationId);

	/**
	 * Used to set the transaction name.
	 *
	 * @param transName the transaction name.
	 */
	public boolean setTxName(String transName);
	
	/**
	 * Used to record an error.
     * @param name The operation name.
     * @param t Throwable for the failed call
     * 
     * @return true if success.
	 */
	public boolean recordError(String name, Throwable t);
}
