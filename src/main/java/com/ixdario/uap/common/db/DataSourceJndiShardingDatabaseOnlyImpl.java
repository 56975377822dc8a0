/*
 * Builds a sharding-jdbc DataSource that spreads t_authenticators and t_devices over several
 * databases by user_name while keeping one physical table each. The rule carries only logic table
 * names, a default data source and a database strategy; createDataSourceMap resolves the
 * configured JNDI list, and the factory combines both. Checked exceptions leave unchecked via
 * @SneakyThrows.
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

public class DataSourceJndiShardingDatabaseOnlyImpl implements DataSourceShardingFactory {
    /**
     * create Datasource
     * 分库不分表情况下
     * @return DataSource
     */
    @Override
    @SneakyThrows
    public DataSource getInstance() {
        // 配置分片规则
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();
        // Neither table rule sets actual data nodes and no table strategy is set, so the database
        // algorithm alone decides where a row goes.
        shardingRuleConfig.getTableRuleConfigs().add(getAuthenticatorsTableRuleConfiguration());
        shardingRuleConfig.getTableRuleConfigs().add(getDevicesTableRuleConfiguration());
        // The default name is read from its own property and should be one of the JNDI names in
        // the map, since tables without a rule go there.
        shardingRuleConfig.setDefaultDataSourceName(
                DataSourceShardingConst.getConfigInfo("datasource.sharding.database.jndi.defaut"));

        // 配置分库策略
        shardingRuleConfig.setDefaultDatabaseShardingStrategyConfig(
                new StandardShardingStrategyConfiguration("user_name", ModuloShardingDatabaseAlgorithm.class.getName()));

        // 获取数据源对象
        return ShardingDataSourceFactory.createDataSource(createDataSourceMap(), shardingRuleConfig,new HashMap<>(),new Properties());
    }

    /**
     * 获取认证器数据的表规则
     * @return TableRuleConfiguration
     */
    private static TableRuleConfiguration getAuthenticatorsTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_authenticators");
        return result;
    }

    /**
     * 获取设备数据的表规则
     * @return TableRuleConfiguration
     */
    private static TableRuleConfiguration getDevicesTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_devices");
        return result;
    }

    /**
     * 创建真实jndi名称和datasource
     * @return Map<String, DataSource>
     */
    private static Map<String, DataSource> createDataSourceMap() {
        String[]           jndiList      = DataSourceShardingConst.getJndiSharding(
                "datasource.sharding.database.jndi.list");
        Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
        // Map keys are the JNDI names that routing uses to reach each database; a duplicate name
        // keeps one entry.
        for (String str : jndiList) {
            dataSourceMap.put(str, DataSourceShardingConst.getDataSourceForJndi(str));
        }
        return dataSourceMap;
    }
}
