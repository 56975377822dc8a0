/*
 * Builds a sharding-jdbc DataSource over one JNDI data source that splits t_authenticators and
 * t_devices into several tables by user_name. Table rules build their actual data nodes from the
 * configured JNDI name, createDataSourceMap registers that same name, and the factory joins them
 * with a table strategy only. Checked exceptions pass out unchecked through @SneakyThrows.
 */
package com.ixdario.uap.common.db;

import io.shardingjdbc.core.api.ShardingDataSourceFactory;
import io.shardingjdbc.core.api.config.ShardingRuleConfiguration;
import io.shardingjdbc.core.api.config.TableRuleConfiguration;
import io.shardingjdbc.core.api.config.strategy.StandardShardingStrategyConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.SneakyThrows;

public class DataSourceJndiShardingTableOnlyImpl implements DataSourceShardingFactory {
    /**
     * create Datasource
     * 分表不分库情况下
     * @return DataSource
     */
    @Override
    @SneakyThrows
    public DataSource getInstance() {

        // 配置分片规则
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();
        // With only one data source in the map, neither a database strategy nor a default data
        // source is set.
        shardingRuleConfig.getTableRuleConfigs().add(getAuthenticatorsTableRuleConfiguration());
        shardingRuleConfig.getTableRuleConfigs().add(getDevicesTableRuleConfiguration());
        // Binding makes both tables route to matching shards, so a join between them does not fan
        // out to every table pair.
        shardingRuleConfig.getBindingTableGroups().add("t_authenticators," + "t_devices");

        // 配置分表策略
        shardingRuleConfig.setDefaultTableShardingStrategyConfig(
            new StandardShardingStrategyConfiguration("user_name", ModuloShardingTableAlgorithm.class.getName()));

        // 获取数据源对象
        return ShardingDataSourceFactory.createDataSource(createDataSourceMap(), shardingRuleConfig,
					new HashMap<>(), new Properties());
    }

    /**
     * 获取认证器数据的表规则
     * @return TableRuleConfiguration
     */
    private static TableRuleConfiguration getAuthenticatorsTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_authenticators");
        // Data nodes use the same datasource.sharding.table.jndi value that createDataSourceMap
        // uses as its key, which keeps each node pointing at a registered DataSource.
        result.setActualDataNodes(DataSourceShardingConst.getDatabaseSingleTableShardingRule(DataSourceShardingConst.getConfigInfo(
                    "datasource.sharding.table.jndi"),
                "t_authenticators"));
        return result;
    }

    /**
     * 获取设备数据的表规则
     * @return TableRuleConfiguration
     */
    private static TableRuleConfiguration getDevicesTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_devices");
        result.setActualDataNodes(DataSourceShardingConst.getDatabaseSingleTableShardingRule(DataSourceShardingConst.getConfigInfo(
                    "datasource.sharding.table.jndi"),
                "t_devices"));
        return result;
    }

    /**
     * 创建真实jndi名称和datasource
     * @return Map<String, DataSource>
     */
    private static Map<String, DataSource> createDataSourceMap() {
        Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
        // The property is read twice, once for the key and once for the lookup; both reads must
        // give the same name for the data nodes to resolve.
        dataSourceMap.put(DataSourceShardingConst.getConfigInfo("datasource.sharding.table.jndi"),
            DataSourceShardingConst.getDataSourceForJndi(
                DataSourceShardingConst.getConfigInfo("datasource.sharding.table.jndi")));
        return dataSourceMap;
    }
}
