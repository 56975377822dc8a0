/*
 * Builds a sharding-jdbc DataSource for the log database that splits rows of t_fido_log across
 * several JNDI data sources by user_name, without splitting tables. getInstance assembles the
 * rule, createDataSourceMap resolves each configured JNDI name into a DataSource, and
 * ShardingDataSourceFactory receives both. Checked exceptions from the factory escape unchecked
 * through @SneakyThrows.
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

public class DataSourceJndiLogsShardingDatabaseOnlyImpl implements DataSourceShardingFactory {
    /**
     * create Datasource
     * 日志库用，分库不分表情况下
     * @return DataSource
     */
    @Override
    @SneakyThrows
    public DataSource getInstance() {
        // 配置分片规则
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();
        // The table rule sets no actual data nodes, so only the database strategy below decides
        // which data source holds a row.
        shardingRuleConfig.getTableRuleConfigs().add(getFidoLogTableRuleConfiguration());
        // Tables with no rule of their own are sent to this default data source, so its name
        // should be one of the keys in the map built by createDataSourceMap.
        shardingRuleConfig.setDefaultDataSourceName(DataSourceShardingConst.getConfigInfo(
                "datasource.sharding.logs.database.jndi.default"));

        // 配置分库策略
        shardingRuleConfig.setDefaultDatabaseShardingStrategyConfig(
                new StandardShardingStrategyConfiguration("user_name", ModuloShardingLogsDatabaseAlgorithm.class.getName()));

        // 获取数据源对象
        return ShardingDataSourceFactory.createDataSource(createDataSourceMap(), shardingRuleConfig,new HashMap<>(),new Properties());
    }

    /**
     * get t_fido_log table rule
     * @return table route rule
     */
    private static TableRuleConfiguration getFidoLogTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_fido_log");
        return result;
    }

    /**
     * 创建真实jndi名称和datasource
     * @return Map<String, DataSource>
     */
    private static Map<String, DataSource> createDataSourceMap() {
        String[]           jndiList      = DataSourceShardingConst.getJndiSharding(
                                                   "datasource.sharding.logs.database.jndi.list");
        Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
        // Keys are the JNDI names themselves, so a name listed twice keeps a single entry.
        for (String str : jndiList) {
            dataSourceMap.put(str, DataSourceShardingConst.getDataSourceForJndi(str));
        }
        return dataSourceMap;
    }
}
