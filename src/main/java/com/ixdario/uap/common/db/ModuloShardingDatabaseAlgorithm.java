/*
 * Routes a row to a data source. For tables in SHARDING_TABLE_LIST, the first four characters of
 * the sharding value are hashed, taken modulo the database visual node count, and mapped through
 * the range list to a physical index. The target whose name ends in that index is returned, and
 * other tables get the first target.
 */
package com.ixdario.uap.common.db;

import io.shardingjdbc.core.api.algorithm.sharding.PreciseShardingValue;
import io.shardingjdbc.core.api.algorithm.sharding.standard.PreciseShardingAlgorithm;

import java.util.Collection;

/**
 *<br>
 *<p>功能描述: 库</p>
 */
public final class ModuloShardingDatabaseAlgorithm implements PreciseShardingAlgorithm<String> {
    
    @Override
    public String doSharding(final Collection<String> availableTargetNames, final PreciseShardingValue<String> shardingValue) {

       Integer nodeCounts = DataSourceShardingConst.getConfigInfoInt(DataSourceShardingConst.DATASOURCE_DATABASE_VISUAL_NODE_COUNT);

       // The hash is computed before the table check, so values shorter than four characters throw
       // even for tables that are not sharded.
       Integer hash = shardingValue.getValue().substring(0,4).hashCode();

       if(!DataSourceShardingConst.SHARDING_TABLE_LIST.contains(shardingValue.getLogicTableName())){return availableTargetNames.iterator().next();}
       String rangeStr = DataSourceShardingConst.getConfigInfo(DataSourceShardingConst.DATASOURCE_DATABASE_VISUAL_NODE_RANGE);

       Integer node = DataSourceShardingConst.getPhysicNodeByVisualNode(hash%nodeCounts,rangeStr);
       for (String each : availableTargetNames) {
            if (each.endsWith(node+"")) {
                return each;
            }
        }
        throw new UnsupportedOperationException();
        
    }
}
