/*
 * Builds an InvocationInfo from another; InvocationInfo.dummyCallerCreator holds one.
 */
package oracle.apmaas.agent.instrumentation.handlers;

public interface InvocationInfoCreator {

    InvocationInfo create(InvocationInfo rawArguments);

}
