/*
 * Builds a sharding-jdbc DataSource that splits t_authenticators and t_devices across both
 * databases and tables, using user_name to pick first the database and then the table. Table rules
 * take their actual data nodes from the configured sharding name, createDataSourceMap resolves
 * each listed JNDI name, and ShardingDataSourceFactory joins rule and map. Checked exceptions
 * escape unchecked through @SneakyThrows.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceJndiShardingDatabaseAndTableImpl implements DataSourceShardingFactory {
    private static final Logger LOG = LogManager.getLogger(DataSourceJndiShardingDatabaseAndTableImpl.class);

    /**
     * create Datasource
     * 分库分表情况下
     * @return DataSource
     */
    @Override
    @SneakyThrows
    public DataSource getInstance() {

        // 配置分片规则
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();
        // Both tables draw their data nodes from the same configured name, so they shard alike.
        shardingRuleConfig.getTableRuleConfigs().add(getAuthenticatorsTableRuleConfiguration());
        shardingRuleConfig.getTableRuleConfigs().add(getDevicesTableRuleConfiguration());
        // Binding the tables lets a join between them on user_name route shard to shard rather
        // than to every combination.
        shardingRuleConfig.getBindingTableGroups().add("t_authenticators," + "t_devices");
        // Tables without a rule go to this default, which should be a key in the JNDI map.
        shardingRuleConfig.setDefaultDataSourceName(DataSourceShardingConst.getConfigInfo("datasource.sharding.databaseandtable.jndi.default"));

        // 配置分库策略
        shardingRuleConfig.setDefaultDatabaseShardingStrategyConfig(
            new StandardShardingStrategyConfiguration("user_name", ModuloShardingDatabaseAlgorithm.class.getName()));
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
        // Actual data nodes list where t_authenticators physically lives; the data source names in
        // them must match keys of the map from createDataSourceMap, or routing finds no
        // DataSource.
        result.setActualDataNodes(DataSourceShardingConst.getDatabaseTableShardingRule(DataSourceShardingConst.getConfigInfo("datasource.sharding.databaseandtable.name"),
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
        result.setActualDataNodes(DataSourceShardingConst.getDatabaseTableShardingRule(DataSourceShardingConst.getConfigInfo("datasource.sharding.databaseandtable.name"),
                "t_devices"));
        return result;
    }

    /**
     * 创建真实jndi名称和datasource
     * @return Map<String, DataSource>
     */
    private static Map<String, DataSource> createDataSourceMap() {
        String[]           jndiList      = DataSourceShardingConst.getJndiSharding(
                "datasource.sharding.databaseandtable.jndi.list");
        Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
        // Each listed JNDI name becomes both the map key and the looked-up DataSource; a repeated
        // name keeps one entry.
        for (String str : jndiList) {
            dataSourceMap.put(str, DataSourceShardingConst.getDataSourceForJndi(str));
        }
        return dataSourceMap;
    }
}
