/*
 * Contract for anything that supplies a configured DataSource.
 */
package com.ixdario.uap.common.db;

import javax.sql.DataSource;

/**
 *<br> 
 *<p>功能描述: 分机分表工厂</p> 
 */
public interface DataSourceShardingFactory {

	public DataSource getInstance();
}
