/*
 * Looks up the log database's single DataSource in JNDI under java:comp/env/ plus the configured
 * name; a NamingException is logged and null is returned, so callers must handle a null
 * DataSource.
 */
package com.ixdario.uap.common.db;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceJndiLogsSingleImpl implements DataSourceShardingFactory {
    private static final Logger LOG = LogManager.getLogger(
		  DataSourceJndiLogsSingleImpl.class);

    /**
     * create Datasource
     * 日志库用，单一数据源情况下
     * @return DataSource
     */
    @Override
    public DataSource getInstance() {
    	DataSource dataSourceJndi = null;
    	String  dataSourceKey = DataSourceShardingConst.getJndiSingle("datasource.jndi.logs.single");
		    try {	    	
				InitialContext initialContext = new InitialContext();
				// For example, a configured name of jdbc/logs is looked up as
				// java:comp/env/jdbc/logs.
				dataSourceJndi = (DataSource) initialContext.lookup("java:comp/env/"+dataSourceKey);
		    } catch (NamingException e) {
				LOG.error("获取不到"+dataSourceKey +"的JNDI名称",e);
			}
        return dataSourceJndi;
    }
}
