/*
 * Builds a read/write-splitting DataSource over one master and its slaves, with no sharding.
 * getInstance takes the rule name, the master and the slave list from configuration, and
 * createDataSourceMap turns the same master name and slave list into DataSource objects for
 * MasterSlaveDataSourceFactory.
 */
package com.ixdario.uap.common.db;

import io.shardingjdbc.core.api.MasterSlaveDataSourceFactory;
import io.shardingjdbc.core.api.config.MasterSlaveRuleConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.SneakyThrows;

public class DataSourceJndiMasterSlaveOnlyImpl implements DataSourceShardingFactory {
    /**
     * create Datasource
     * 不分库，不分表，纯粹是主从读写分离情况下
     * @return DataSource
     */
    @Override
    @SneakyThrows
    public DataSource getInstance() {
        // 配置读写分离规则
        MasterSlaveRuleConfiguration msRuleConfiguration = new MasterSlaveRuleConfiguration();
        msRuleConfiguration.setName(
                DataSourceShardingConst.getConfigInfo("datasource.masterslave.name"));
        msRuleConfiguration.setMasterDataSourceName(
        		DataSourceShardingConst.getConfigInfo("datasource.masterslave.master.jndi"));
        // The slave names come from the list property parsed as a string here, while
        // createDataSourceMap reads the same property through getJndiSharding; every name the rule
        // mentions must appear as a key in that map.
        msRuleConfiguration.setSlaveDataSourceNames(DataSourceShardingConst.getJndiListFromString(
                DataSourceShardingConst.getConfigInfo("datasource.masterslave.slave.jndi.list")));

        // 获取数据源对象
        return MasterSlaveDataSourceFactory.createDataSource(createDataSourceMap(), msRuleConfiguration,new ConcurrentHashMap<>());
    }

    /**
     * 创建真实jndi名称和datasource
     * @return Map<String, DataSource>
     */
    private static Map<String, DataSource> createDataSourceMap() {
    	String        master   = DataSourceShardingConst.getConfigInfo("datasource.masterslave.master.jndi");
    	String[]           slaveList      = DataSourceShardingConst.getJndiSharding(
    			"datasource.masterslave.slave.jndi.list");
        Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
        // The master goes in first; if it also appears in the slave list, the later put replaces
        // it with another lookup of the same name.
        dataSourceMap.put(master, DataSourceShardingConst.getDataSourceForJndi(master));

        for (String str : slaveList) {
            dataSourceMap.put(str, DataSourceShardingConst.getDataSourceForJndi(str));
        }
        return dataSourceMap;
    }
}
