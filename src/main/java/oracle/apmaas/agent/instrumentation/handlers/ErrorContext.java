/*
 * Carries fault details that InvocationInfo writes into the protected fields from the same
 * package; callers read them through getters.
 */
package oracle.apmaas.agent.instrumentation.handlers;

import java.lang.ref.SoftReference;

public class ErrorContext {
	protected volatile SoftReference<Throwable> faultThrowable;
	protected volatile String faultErrorCode;
	protected volatile String faultMessage;
	protected volatile String faultType;
	protected volatile String phpException;
	
	/**
	 * The throwable is softly held, so get() can return null once collected.
	 */
	public SoftReference<Throwable> getFaultThrowable() {
		return faultThrowable;
	}	
	public String getFaultErrorCode() {
		return faultErrorCode;
	}
	public String getFaultMessage() {
		return faultMessage;
	}
	public String getFaultType() {
		return faultType;
	}
    public String getPhpException() {
        return phpException;
    }

}
