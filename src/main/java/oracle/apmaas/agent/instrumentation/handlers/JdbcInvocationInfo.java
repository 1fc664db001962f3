package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;

/**
 * Invocation information for a JDBC call; the genre is always JDBC.
 */
public class JdbcInvocationInfo extends InvocationInfo {

	public JdbcInvocationInfo(){
		super(OperationGenre.JDBC);
	}
	
	public String jdbcUrl;
	
	public boolean isSQL;
	
	public Integer rawSqlHash;
	
	public Class joinPointClass;

	/**
	 * The truncated SQL. There may be other versions like SQL with bind
	 * parameters, but they are not retained by this.
	 */
	public String truncatedSql;

	/**
	 * the SQL id field
	 */
	public String sqlId;

	/**
	 * Whether the sql statement is normal.
	 */
	public boolean isSqlNormal;

	@Override
	public String toString() {
		return super.toString() + " ,jdbcUrl=" + jdbcUrl + " ,isSQL="
				+ isSQL;
	}
	
	@Override
	public JdbcInvocationInfo clone() {
		// Unlike the base clone, this copies deploymentType but not the time overrides or
		// isSynchronousCall.
		JdbcInvocationInfo newInstance = new JdbcInvocationInfo();
		newInstance.operationName = this.operationName;
		newInstance.deploymentName = this.deploymentName;
		newInstance.deploymentFileName = this.deploymentFileName;
		newInstance.deploymentType = this.deploymentType;
		newInstance.additionalDeploymentInfo = this.additionalDeploymentInfo;
		newInstance.operationId = this.operationId;
		newInstance.jdbcUrl = this.jdbcUrl;
		newInstance.isSQL = this.isSQL;
		newInstance.rawSqlHash = this.rawSqlHash;
		newInstance.joinPointClass = this.joinPointClass;
		newInstance.truncatedSql = this.truncatedSql;
		newInstance.sqlId = this.sqlId;
		newInstance.isSqlNormal = this.isSqlNormal;

		return newInstance;
	}	
}
