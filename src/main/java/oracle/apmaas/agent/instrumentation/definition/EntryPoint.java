/*
 * Lists the entry-point kinds passed to InvocationHandler.isEntryPointEnabled to check whether
 * instrumentation of that kind is enabled.
 */
package oracle.apmaas.agent.instrumentation.definition;

public enum EntryPoint{
    ALL,
    SERVLET,
    JAXRS,
    JAXRS_CLEANUP,
    EJB,
    JDBC,
    JDBC_FETCH,
	ORAWS,
	ORAWS_CLEANUP,
    JAXRPC,
    JAXRPC_CLEANUP,
    JAXWS,
    JMS,
    JSP,
    SIMULATOR,
    SOA,
    OSB,
    STARTUP,
    CUSTOM,
    APACHE_HTTP_CLIENT,
	HTTP_CLIENT,
	SPRING,
	AKKA_HTTP
}
