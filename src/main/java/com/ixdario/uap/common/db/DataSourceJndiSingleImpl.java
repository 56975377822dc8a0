/*
 * Looks up the core database's single DataSource in JNDI under java:comp/env/ plus the configured
 * name, with no sharding or read splitting; on a NamingException it logs the error and returns
 * null.
 */
package com.ixdario.uap.common.db;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceJndiSingleImpl implements DataSourceShardingFactory {
    private static final Logger LOG = LogManager.getLogger(
		  DataSourceJndiSingleImpl.class);

    /**
     * create Datasource
     * 不分库，不分表，单一数据源情况下
     * @return DataSource
     */
    @Override
    public DataSource getInstance() {
    	DataSource dataSourceJndi = null;
    	String  dataSourceKey = DataSourceShardingConst.getJndiSingle("datasource.jndi.core.single");
		    try {	    	
				InitialContext initialContext = new InitialContext();
				// The java:comp/env/ prefix places the name in the component's environment
				// namespace, so the configured name is relative to it.
				dataSourceJndi = (DataSource) initialContext.lookup("java:comp/env/"+dataSourceKey);
		    } catch (NamingException e) {
				LOG.error("获取不到"+dataSourceKey +"的JNDI名称",e);
			}
        return dataSourceJndi;
    }
}
