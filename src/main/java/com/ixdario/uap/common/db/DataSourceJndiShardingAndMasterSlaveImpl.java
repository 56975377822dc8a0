/*
 * Builds a DataSource that shards t_authenticators and t_devices by user_name across databases and
 * tables, where each database shard is itself a master with read slaves. The shard rule names
 * logical data sources, getMasterSlaveRuleConfigurations maps each logical name to its master and
 * slave JNDI names, and createDataSourceMap looks up every one of those physical names. Both
 * helpers derive the same per-shard property keys independently, so they must be kept in step.
 * Checked exceptions from the factory pass out unchecked via @SneakyThrows.
 */
package com.ixdario.uap.common.db;

import io.shardingjdbc.core.api.ShardingDataSourceFactory;
import io.shardingjdbc.core.api.config.MasterSlaveRuleConfiguration;
import io.shardingjdbc.core.api.config.ShardingRuleConfiguration;
import io.shardingjdbc.core.api.config.TableRuleConfiguration;
import io.shardingjdbc.core.api.config.strategy.StandardShardingStrategyConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceJndiShardingAndMasterSlaveImpl implements DataSourceShardingFactory {
    private static final Logger LOG = LogManager.getLogger(DataSourceJndiShardingAndMasterSlaveImpl.class);

    /**
     * create Datasource
     * 分库分表+主从情况下
     * 
     * @return DataSource
     */
    @Override
    @SneakyThrows
    public DataSource getInstance() {

        // 配置分片规则
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();
        // Each table rule takes its actual data nodes from the configured logical sharding name,
        // the same name the master-slave rules are built from.
        shardingRuleConfig.getTableRuleConfigs().add(getAuthenticatorsTableRuleConfiguration());
        shardingRuleConfig.getTableRuleConfigs().add(getDevicesTableRuleConfiguration());
        // Binding the two tables routes them together, so a join on user_name between them stays
        // within matching shards instead of crossing all combinations.
        shardingRuleConfig.getBindingTableGroups().add("t_authenticators," + "t_devices");
        // Tables without a rule fall back to this configured data source name.
        shardingRuleConfig.setDefaultDataSourceName(DataSourceShardingConst.getConfigInfo(
            "datasource.shardingandmasterslave.default.jndi"));

        // 配置分库策略
        shardingRuleConfig.setDefaultDatabaseShardingStrategyConfig(
            new StandardShardingStrategyConfiguration("user_name", ModuloShardingDatabaseAlgorithm.class.getName()));
        // 配置分表策略
        shardingRuleConfig.setDefaultTableShardingStrategyConfig(
            new StandardShardingStrategyConfiguration("user_name", ModuloShardingTableAlgorithm.class.getName()));

        // 配置读写分离规则
        shardingRuleConfig.setMasterSlaveRuleConfigs(getMasterSlaveRuleConfigurations());

        // 获取数据源对象
        return ShardingDataSourceFactory.createDataSource(createDataSourceMap(), shardingRuleConfig,new HashMap<>(),new Properties());
    }

    /**
     * auth table rule
     * @return table rule
     */
    private static TableRuleConfiguration getAuthenticatorsTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_authenticators");
        result.setActualDataNodes(DataSourceShardingConst.getDatabaseTableShardingRule(DataSourceShardingConst.getConfigInfo(
                    "datasource.shardingandmasterslave.name"),
                "t_authenticators"));
        return result;
    }

    /**
     * get t_devices table rule
     * @return table route rule
     */
    private static TableRuleConfiguration getDevicesTableRuleConfiguration() {
        TableRuleConfiguration result = new TableRuleConfiguration();
        result.setLogicTable("t_devices");
        result.setActualDataNodes(DataSourceShardingConst.getDatabaseTableShardingRule(DataSourceShardingConst.getConfigInfo(
                    "datasource.shardingandmasterslave.name"),
                "t_devices"));
        return result;
    }

    /**
     * 主从形式
     * @return masterSlaveRuleList ruils
     */
    private static List<MasterSlaveRuleConfiguration> getMasterSlaveRuleConfigurations() {
        List<MasterSlaveRuleConfiguration> masterSlaveRuleList     = new ArrayList<MasterSlaveRuleConfiguration>();
        String                             masterSlaveKey          = "datasource.%s.master.jndi";
        String                             masterSlaveSlaveListKey = "datasource.%s.slave.jndi.list";
        String                             dataSourceJndiShardingName = DataSourceShardingConst.getConfigInfo(
                "datasource.shardingandmasterslave.name");
        int dataSourceShardingCount = DataSourceShardingConst.getConfigInfoInt(
                "datasource.database.sharding.count");
        // Shard i uses key name+i; with name ds and a count of 2 this yields ds0 and ds1, reading
        // datasource.ds0.master.jndi and datasource.ds0.slave.jndi.list, then the same for ds1. A
        // count of zero or less leaves the list empty.
        for (int i = 0; i < dataSourceShardingCount; i++) {
            MasterSlaveRuleConfiguration masterSlaveRuleItem = new MasterSlaveRuleConfiguration();
            String key       = dataSourceJndiShardingName + i;
            String masterKey = String.format(masterSlaveKey, key);
            String slaveKey  = String.format(masterSlaveSlaveListKey, key);
            // The rule name is the logical data source that sharding routes to; behind it, writes
            // go to the master and reads to the slaves.
            masterSlaveRuleItem.setName(key);
            masterSlaveRuleItem.setMasterDataSourceName(DataSourceShardingConst.getConfigInfo(masterKey));
            masterSlaveRuleItem.setSlaveDataSourceNames(
                    DataSourceShardingConst.getJndiListFromString(DataSourceShardingConst.getConfigInfo(slaveKey)));
            masterSlaveRuleList.add(masterSlaveRuleItem);
        }
        return masterSlaveRuleList;
    }

    /**
     * 创建真实jndi名称和datasource
     * @return Map<String, DataSource>
     */
    private static Map<String, DataSource> createDataSourceMap() {
        // These patterns and the key derivation below repeat those in
        // getMasterSlaveRuleConfigurations; if they differ, the rules name JNDI sources that this
        // map lacks.
        String                  masterSlaveKey          = "datasource.%s.master.jndi";
        String                  masterSlaveSlaveListKey = "datasource.%s.slave.jndi.list";
        String                  dataSourceJndiShardingName = DataSourceShardingConst.getConfigInfo(
                "datasource.shardingandmasterslave.name");
        int dataSourceShardingCount = DataSourceShardingConst.getConfigInfoInt(
                "datasource.database.sharding.count");
        Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
        for (int i = 0; i < dataSourceShardingCount; i++) {
            String key       = dataSourceJndiShardingName + i;
            String masterKey = String.format(masterSlaveKey, key);
            String slaveKey  = String.format(masterSlaveSlaveListKey, key);
            // Logs the derived property keys and the resolved master name per shard, so a
            // misconfigured shard can be traced at startup.
            LOG.info("master jndi key ==> " + masterKey);
            LOG.info("slave jndi key ==> " + slaveKey);
            LOG.info("master datasource ==> " + DataSourceShardingConst.getConfigInfo(masterKey));
            // Entries are keyed by physical JNDI name, not by the logical shard key, because the
            // master-slave rules refer to data sources by these names.
            dataSourceMap.put(DataSourceShardingConst.getConfigInfo(masterKey),
                DataSourceShardingConst.getDataSourceForJndi(DataSourceShardingConst.getConfigInfo(masterKey)));
            // A JNDI name shared by two shards is looked up again and overwrites the earlier
            // entry, leaving one map entry.
            for (String str : DataSourceShardingConst.getJndiSharding(slaveKey)) {
                LOG.info("slave datasource ==> " + str);
                dataSourceMap.put(str, DataSourceShardingConst.getDataSourceForJndi(str));
            }
        }
        return dataSourceMap;
    }
}
