/*
 * Names operation genres as string constants; an InvocationInfo is built with one as its
 * operationGenre, as JdbcInvocationInfo does with JDBC, and its toString prints that string.
 */
package oracle.apmaas.agent.instrumentation.definition;

public class OperationGenre {
	public static String UNKNOWN = "UNKNOWN";
	
	public static String SIMULATOR = "SIMULATOR";
	
	public static String JAXRPC = "JAXRPC";
	
	public static String SERVLET = "SERVLET";
	public static String EJB = "EJB";
	public static String JDBC = "JDBC";
	public static String JAXRS = "JAXRS";
	public static String JSP = "JSP";
	

	/**
	 * Servlet genres split by web framework, each a distinct string rather than SERVLET plus a
	 * qualifier, so a check for plain SERVLET will not match them.
	 */
	public static String SERVLET_STRUTS1 = "SERVLET_STRUTS1";
	public static String SERVLET_STRUTS2 = "SERVLET_STRUTS2";
	public static String SERVLET_JSF = "SERVLET_JSF";
	public static String SERVLET_SPRING_MVC = "SERVLET_SPRING_MVC";
	public static String SERVLET_GWT = "SERVLET_GWT";
	public static String SERVLET_JERSEY = "SERVLET_JERSEY";
	public static String SERVLET_APACHE_CXF = "SERVLET_APACHE_CXF";
	public static String SERVLET_RESTEASY = "SERVLET_RESTEASY";
	public static String SERVLET_APACHE_WINK = "SERVLET_APACHE_WINK";
	public static String SERVLET_RESTLET = "SERVLET_RESTLET";
	public static String SERVLET_LIFERAY = "SERVLET_LIFERAY";
    public static String SERVLET_ADF_UI = "SERVLET_ADF_UI";
	
	
	public static String JAXWS = "JAXWS";
	public static String ORAWS = "ORAWS";
	public static String HTTP = "HTTP";
	public static String HTTP_CLIENT = "HTTP_CLIENT";
	/**
	 * OSB genres separate proxy, pipeline, business, split-join and JCA steps into their own
	 * values.
	 */
	public static String OSB_PROXY = "OSB_PROXY";
	public static String OSB_PIPELINE = "OSB_PIPELINE";
	public static String OSB_BUSINESS = "OSB_BUSINESS";
	public static String OSB_SPLITJOIN = "OSB_SPLITJOIN";
	public static String OSB_JCA = "OSB_JCA";
	public static String JMS = "JMS";
	/**
	 * QUEUE and TOPIC distinguish the two kinds of JMS destination.
	 */
	public static String QUEUE = "QUEUE";
	public static String TOPIC = "TOPIC";
	
	/**
	 * SOA genres, one per component or service kind, with SOA_UNKNOWN as the catch-all value.
	 */
	public static String SOA_UNKNOWN = "SOA_UNKNOWN";
	public static String SOA_BPEL = "SOA_BPEL";
	public static String SOA_SBPEL = "SOA_SBPEL";
	public static String SOA_BPMN = "SOA_BPMN";
	public static String SOA_MEDIATOR = "SOA_MEDIATOR";
	public static String SOA_DECISION = "SOA_DECISION";
	public static String SOA_SPRING = "SOA_SPRING";
	public static String SOA_BUSINESS_RULES = "SOA_BUSINESS_RULES";
	public static String SOA_WORKFLOW = "SOA_WORKFLOW";
	public static String SOA_WS = "SOA_WS";
	public static String SOA_JCA = "SOA_JCA";
	public static String SOA_REST = "SOA_REST";
	public static String SOA_B2B = "SOA_B2B";
	public static String SOA_HC = "SOA_HC";
	
	public static String SOA_DIRECT = "SOA_DIRECT";
	public static String SOA_LOCAL = "SOA_LOCAL";
	public static String SOA_EDN = "SOA_EDN";

	/**
	 * Spring genres follow the SOA pattern: an UNKNOWN value beside specific component kinds.
	 */
	public static String SPRING_UNKNOWN = "SPRING_UNKNOWN";
	public static String SPRING_SERVICE = "SPRING_SERVICE";
	public static String SPRING_CONTROLLER = "SPRING_CONTROLLER";
    public static String SPRING_REST_CONTROLLER = "SPRING_REST_CONTROLLER";

    public static String AKKA_HTTP = "AKKA_HTTP";
    public static String AKKA_UNKNOWN = "AKKA_UNKNOW";



    /**
     * Shares its name with EntryPoint.CUSTOM, but one is a String and the other an enum constant,
     * so neither converts to the other.
     */
    public static String CUSTOM = "CUSTOM";
}
