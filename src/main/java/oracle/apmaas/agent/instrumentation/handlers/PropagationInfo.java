package oracle.apmaas.agent.instrumentation.handlers;

import java.lang.ref.WeakReference;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.util.StringUtil;

public class PropagationInfo {
	
	public static byte VERSION_1 = 1;
	public static byte VERSION_2 = 2;
	public static byte VERSION_3 = 3;
	
   public PropagationInfo() {
	   // New instances always start at version 3, while a response defaults to version 1.
	   version = PropagationInfo.VERSION_3;
	   Trace.track(this);
   }
   
   /** 
    * The version of the library used to encode this propagation information.
    */
   public byte version;
   
   /** The id of the thread */
   public long threadId;
   
   /** The tenant Id. */
   public byte[] tenantId;

   /** The id of the server */
   public Object serverId;
   
   /** The correlation id of the global context */
   public Object globalStartId;
      
   /** The globally unique id of the originating request type  */
   public Object requestTypeId;
   
   /** The correlation id associated with the current operation (the
    * caller of the current target method) */
   public Object callerId;

   /** This field should be the contain the calleeId of 
    * the current operation.  This meaning call occurs
    * after an operation id has been created but before
    * the call is made.
    */
   public Object calleeId;

   /** This should contain the ECID and be used by
    * the middleware vendor to preserve the ECID value
    * across multiple hops (protocol bridge).
    */
   public byte[] instanceGlobalSeedValue;   
   
   /** This should contain the ECID and be used by
    * the middleware vendor to preserve the ECID value
    * across multiple hops (protocol bridge).
    */
   public byte[] instanceLocalSeedValue; 
   
   /** This should contain the operation handle. */
   public byte[] operationInvocationHandle;

   /** The current invocation has been started within
    *  a method which will be allowed to return prior to the end 
    * of the current operation */
   public boolean isAsynchronous;
   

   public boolean isUnknownCalleeId;

   public void setCalleeId(Object calleeId) {
       // A null id marks the callee as unknown, and the flag is never cleared by a later non-null
       // id.
       if (calleeId == null)
           setUnknownCalleeId();
       this.calleeId = calleeId;
   }
   
   public void setCallIsAsynchronous() {
       isAsynchronous = true;
   }

   public void setCallIsSynchronous() {
       isAsynchronous = false;
   }
   
   public void setUnknownCalleeId() {
       isUnknownCalleeId = true;
   }
   
   public boolean isCallAsynchronous() {
       return isAsynchronous == true;
   }
   
   public boolean isCallSynchronous() {
       return isAsynchronous == false;
   }

   public boolean isUnknownCalleeId() {
       return isUnknownCalleeId;
   }
   
   public boolean isV1Compatible = true;
   
   public byte dyeConfig;
   
   /** A weak reference to the current request type root info. */
   public WeakReference<InvocationInfo> requestTypeRootInfo;
   
   /**
    * The increment is not atomic and wraps at the byte limit. The value before the increment is
    * returned.
    */
   private volatile byte m_syncPoint;	
   	public byte syncPoint() {
		return	m_syncPoint++;			   		
   }

   @Override
   public String toString() {
	   return "globalStartId:"+globalStartId+
			   ", requestTypeId: "+requestTypeId+
			   ", callerId: "+callerId+
			   ", calleeId: "+calleeId+
			   ", serverId: "+serverId+
			   ", tenantId: "+StringUtil.toHexString(tenantId)+ 
		   	   ", isAsync: "+isAsynchronous+ 
		   	   ", instanceGlobalSeedValue: "+StringUtil.toHexString(instanceGlobalSeedValue)+ 
		   	   ", instanceLocalSeedValue: "+StringUtil.toHexString(instanceLocalSeedValue);
   }
   
}
