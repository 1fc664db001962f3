package oracle.apmaas.agent.instrumentation.handlers;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;

/**
 * A class to hold information about an outbound or inbound
 * invocation.  In general, it makes sense to treat this
 * as write-only, that is write values and do not read them
 * back except in rare cases (such as for the db url)
 */
public class InvocationInfo {


	/**
	 * Value used for deploymentType on database calls.
	 */
	public final static String DEPLOYMENT_DB = "DB";	
	
	public InvocationInfo(String operationGenre) {
		this.operationGenre = operationGenre;
		// Every instance is registered with Trace as soon as it is built, including the copies
		// made by clone.
		Trace.track(this);
	}
	
    /** Mark the operation name as unknown. This will prevent any custom naming rules from being applied. */
    public void markUnknownOperationName() {
        this.unknownOperationName = true;
    }

	/** The invocationInfo's operation name
	 * e.g. myPackage.MyClass.myMethod */
	public String operationName;

	/** The invocationInfo's operation genre
     * e.g. servlet, jdbc */
	public String operationGenre;

	/** The new operation name, used by the agent forwarder 
	 *  to rename the flow */
	public String newOperationName;
	
	/** Whether this invocation denotes a fault, i.e. an exception or fault code. */
	public boolean isFault = false;

	/** The invocationInfo's deployment name
	 * e.g. myDeployment */
	public String deploymentName = null;
	
	/** The invocationInfo's deployment file name
	 * e.g. myDeploymentFile (jar, ear, war etc)*/
	public String deploymentFileName = null;
	
	/** The invocationInfo's additional deployment info
	 * for example jndi name within jboss */
	public String additionalDeploymentInfo = null;
	
	/** The invocationInfo's deployment type
	 * for example DB for JDBC call */
	public String deploymentType = null;
	
	/** The target host for an outbound invocation */
    public String targetHost;
    
    /** The target port for an outbound invocation */
    public String targetPort;
	
	/** The id of the current deployment */
	public Object deploymentId;
	
	/** The key for the id of the current deployment */
	public Object deploymentIdKey;
	
    /** The id of the current operation */
    public Object operationId;
	
	/** The strict operation id generated from the client side.  This is only 
    * populated for ws proxies */
    public Object clientGeneratedOperationId;
    
	/** The operation id generated for this operation without any sequence numbers in it */
    public Object originOperationId;


	
    /** The time this invoke started */
    public long startTime;
    
    /** Override of invocation start time
     *  Used if you need to ensure trace entries look back to start earlier */
    public long startTimeOverride;

    /** Override of invocation end time */
    public long endTimeOverride;
	
    /** An Object reference to the propagation context used */
	public Object propagationInfoRef;
	
	/** A flag which indicates if we have seen the start call*/
	public volatile boolean processedStart = false;
    
    /** The current processing mode of the invocation: inbound, outbound or wire */
    public ProcessingMode processingMode;

	/** The requestTypeID of the caller */
    public Object callerRequestTypeId;	

    /** The inbound invocation which caused the current 
    * (probably outbound) invocation */
	public InvocationInfo inboundInvInfo;

    /** The current invocation has been started within
     * a method which will be allowed to return prior to the end 
     * of the current operation */
    public boolean isAsynchronousCall;
    
    /** The current invocation has been started within
    * a method which will not be allowed to return prior to the end 
    * of the current operation */
    public boolean isSynchronousCall;
    
    /** The response is received in a different thread than the request */
    public boolean responseInDiffThread = false;
    
    /** Whether this trace goes through a load balancer - this is used
     * to determine whether server connects / disconnects are displayed */
    public boolean hasLoadBalancer;
    
    /** Whether we've seen any outbound calls, noninstrumented or otherwise
     * from this call */
    public boolean madeOutboundCalls = false;

    /** If we detect on outbound call without an end originating from this
     * call set this value.  This flags out a transaction where the initial
     * start did nought but spawn some thread to take over*/
    public boolean hasUnfinishedOutboundCall = false;
    
    /** The key used in the request type root map.  This is stored in order that we
     *  can correlate the inbound request with the outbound request for state saving */
    public String requestTypeRootInfoKey;

	/** The class which is running */
	public Object instance = null;
	
	/** Additional information about the instance */
	public Map<String, Map<String, String>> additionalInstanceInfo = null;
	
	/**
     * This holds the structured information about
     * requests seen by this servlet bridge that are associated
     * with this instance.
     * Cast this to a local <code>RequestTypeSummary</code> to use.
     */
	public Object requestTypeSummary = null;

	
	///////////////////////////////////// Value shared between an instance and the back call
	
	/**
	 * This field is used to save the inbound request inbound info 
	 * between the time that the inbound request start msg is 
	 * received, and the outbound call to downstream server is made.
	 */
	public InvocationInfo downStreamRequestInboundInfo = null;

	/**
	 * This field is used to save the inbound request inbound 
	 * end time between the time that the inbound request start 
	 * msg is received, and the outbound call to downstream 
	 * server is made.
	 */
	public long downStreamRequestInboundEndTime = -1;

	////////////////////////////////////

	
	
    /** The dummy caller information. Not reported to server, but used as caller of this invocation at stack manager */
    public InvocationInfo dummyCaller;
    
    /** Creator from dummy caller */
    public InvocationInfoCreator dummyCallerCreator;
    
	/** The root info of this inbound request.  This is always the original inbound info of the first servlet part of the request */
	public InvocationInfo rootInfo = null;
	
    /** The aggregated amount of time spent in any outbound calls spawned as part of the current
     * operation (present in the data of the root only) */
    public long totalOutboundResponseTime;
	
    /**
     * Indicates whether the operation name being used for this invocation info is known to be from an unknown source,
     * and therefore should not be renamed.
     */
    public boolean unknownOperationName = false;
	
	public String ecidOverride;
	
	/**
	 * These are shorts, so values above 32767 wrap around to negative.
	 */
	public short callTreeNodes = 0;
	public short callTreeDepth = 0;
	public short callTreeMaxDepth = 0;
    
   
   public byte dyeConfig = 0;
   /**
    * Shared across all instances, but each thread sees its own value.
    */
   public static ThreadLocal<Byte> threadLocalDyeConfig = new ThreadLocal<Byte>();

    ////////////////////////////////////
    
   	private StringBuilder additionalDetailsForInstance;
   	
   	/**
   	 * Appends additional information for the associated instance to the current InvocationInfo. 
   	 * @param additionalInfo the additional information for the instance to be added, not {@code null}.
   	 * @return the builder holding the additional information, so the method can be chained. 
   	 */
   	public StringBuilder appendInstanceDetails(String additionalInfo) {
   		if (additionalDetailsForInstance == null)
   			additionalDetailsForInstance = new StringBuilder();
   		return additionalDetailsForInstance.append(additionalInfo);
   	}
   	
   	/**
   	 * Returns the additional information for the instance. 
   	 * @return the additional information for the instance stored previously using the appendInstanceDetails method. Returns null if nothing is stored.
   	 */
   	public String getAdditionalInstanceDetails() {
   		return additionalDetailsForInstance != null ? additionalDetailsForInstance.toString() : null;
   	}

    ////////////////////////////////////
	
	
   	// when we start monitoring new HTTPUrlConnections
   	// we add them to the list of currently passing HTTPUrlConnection objects
   	public Map<Object, InvocationInfo> monitoredHttpURLConnections = null;
   
   
   	/**
   	 * Stays null unless set explicitly.
   	 */
   	public byte[] instanceLocalSeedValueOverride = null;

    
    /**
     * Created on the first put and not synchronized, so concurrent puts from several threads are
     * not protected.
     */
    Map<String, Object> m_states = null;
    
    public void put(String key, Object value) {
    	if (m_states == null) 
    		m_states = new HashMap<String, Object>();
    	m_states.put(key, value);
    }
    
    public Object get(String key) {
		if (m_states != null)
    		return m_states.get(key);
    	return null;
    }  
    
    /**
     * The increment on a volatile field is not atomic, and the byte wraps from 127 to -128.
     */
    private volatile byte m_syncPoint; 
   
    public byte syncPoint() {
    	// Returns the value before the increment, so the first call returns 0.
    	return m_syncPoint++;
    }
    
    /**
     * Both switches default to true and can be changed at runtime through property updates.
     */
    public static final DynamicPropertyBoolean s_collectErrorContext = new DynamicPropertyBoolean(
            "oracle.apmaas.agent.handler.collectErrorContext", true);
    public static final DynamicPropertyBoolean s_collectErrorStacks = new DynamicPropertyBoolean(
            "oracle.apmaas.agent.handler.collectErrorStacks", true);

    /** 
     * The error state as inferred from the current invocation.  This is holds information supplied about why an 
     * an invocation has entered a faulted state (if available).
     */
	private volatile ErrorContext errorContext;

	/**
	 * Copies the fault flag and the type, message and code, but not the throwable or phpException.
	 * If the source has no error context, this one is cleared and isFault is left as it was.
	 */
	public void shallowCopyFaultContext(InvocationInfo from) {
		if (from != null) {			
			ErrorContext fromContext = from.errorContext;
			if (fromContext != null) {
				ErrorContext toContext = new ErrorContext();
				
				// copy the fault flags
				this.isFault = from.isFault;
	
				// copy the error context data, except the throwable
				toContext.faultType = fromContext.faultType;
				toContext.faultMessage = fromContext.faultMessage;
				toContext.faultErrorCode = fromContext.faultErrorCode;
				this.errorContext = toContext;
			} else {
				errorContext = null;
			}
		}
	}
	
	public void addFaultContext(final String type, final String code, final String message) {
		// The fault flag is set even when collection is disabled. Any null arguments leave the
		// matching existing fields unchanged.
		if (type != null || code != null || message != null)
			this.isFault = true;
		
		if (s_collectErrorContext.value) {
			if (errorContext == null)
				errorContext = new ErrorContext();
			if (type != null)
				errorContext.faultType = type;
			if (code != null)
				errorContext.faultErrorCode = code;
			if (message != null)
				errorContext.faultMessage = message;
		}
	}
	
	public void addFaultContext(final Throwable t, final String code) {
        if (t != null || code != null) {
		    this.isFault = true;

		    if (s_collectErrorContext.value) {		
                if (errorContext == null)
			        errorContext = new ErrorContext();
		        // The first throwable recorded is kept; a later one replaces it only after the
		        // earlier one has been reclaimed.
		        if (t != null && s_collectErrorStacks.value && (errorContext.faultThrowable == null || errorContext.faultThrowable.get() == null))
			        errorContext.faultThrowable = new SoftReference<Throwable>(t);
                if (code != null)
			        errorContext.faultErrorCode = code;
		    }
        }
	}
	
	public void addFaultContext(final Throwable t) {
        if (t != null) {
		    this.isFault = true;
						
		    // Without stack collection, nothing is stored apart from the fault flag.
		    if (s_collectErrorContext.value && s_collectErrorStacks.value) {		
			    if (errorContext == null)
				    errorContext = new ErrorContext();
			    if (errorContext.faultThrowable == null || errorContext.faultThrowable.get() == null)
				    errorContext.faultThrowable = new SoftReference<Throwable>(t);
		    }
        }
	}
	
	public void addFaultContext(final String faultCode) {
        if (faultCode != null) {
		    this.isFault = true;
						
		    if (s_collectErrorContext.value) {		
			    if (errorContext == null)
				    errorContext = new ErrorContext();
			    errorContext.faultErrorCode = faultCode;
		    }
        }
	}
	
	public void addPhpFaultContext(final String faultMessage, final String exceptionCausingFault) {
        if (faultMessage != null || exceptionCausingFault != null) {
			isFault = true;
			
			// Details are stored only if there is no error context yet, so an existing context,
			// from this or any other overload, is never overwritten.
			if (s_collectErrorContext.value && errorContext == null) {
				errorContext = new ErrorContext();
				errorContext.faultMessage = faultMessage;
				errorContext.phpException = exceptionCausingFault;
			}
        }
	}
	
	public void addFaultContext(final boolean faultFlag) {
        // Can also clear the fault flag; the error context is left unchanged.
        this.isFault = faultFlag;
	}
	
	public ErrorContext getErrorContext() {
		return errorContext;
	}
	
	@Override
	public String toString() {
		return 	"deploymentName=" + deploymentName + ", deploymentFileName=" + deploymentFileName +
		", additionalDeploymentInfo=" + additionalDeploymentInfo +
		", operationName= "+operationName+
		", operationGenre= "+((operationGenre==null)?"null":operationGenre)+
	    ", additionalDetailsForInstance= "+additionalDetailsForInstance;
	}
	
	@Override
	public InvocationInfo clone(){
		// Copies only the naming, deployment, operation id, time override and synchronous fields.
		// Fault state, deploymentType and links to other invocations are not copied.
		InvocationInfo newInstance = new InvocationInfo(this.operationGenre);
		newInstance.operationName = this.operationName;
		newInstance.deploymentName = this.deploymentName;
		newInstance.deploymentFileName = this.deploymentFileName;
		newInstance.additionalDeploymentInfo = this.additionalDeploymentInfo;
		newInstance.operationId = this.operationId;
        newInstance.startTimeOverride = this.startTimeOverride;
        newInstance.endTimeOverride = this.endTimeOverride;
        newInstance.isSynchronousCall = this.isSynchronousCall;
		return newInstance;
	}

}
