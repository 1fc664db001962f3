/*
 * Declares IRequestContext as an empty interface with no members to implement.
 */
package oracle.apmaas.agent.instrumentation.simulator;

public interface IRequestContext
{
}
