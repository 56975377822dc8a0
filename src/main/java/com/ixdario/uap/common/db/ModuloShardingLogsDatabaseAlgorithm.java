/*
 * Routes log rows to a log database. It takes the first four hex characters of the SHA-1 identity
 * of the sharding value, modulo the log database count, with no range table; tables outside the
 * log list get the first target.
 */
package com.ixdario.uap.common.db;

import io.shardingjdbc.core.api.algorithm.sharding.PreciseShardingValue;
import io.shardingjdbc.core.api.algorithm.sharding.standard.PreciseShardingAlgorithm;

import java.util.Collection;

/**
 *<br>
 *<p>功能描述: 库</p>
 */
public final class ModuloShardingLogsDatabaseAlgorithm implements PreciseShardingAlgorithm<String> {
    
    @Override
    public String doSharding(final Collection<String> availableTargetNames, final PreciseShardingValue<String> shardingValue) {

       Integer nodeCounts = DataSourceShardingConst.getConfigInfoInt(DataSourceShardingConst.DATASOURCE_LOGS_DATABASE_SHARDING_COUNT);

       Integer hash = DataSourceShardingConst.generateHashedUserName(shardingValue.getValue()).substring(0,4).hashCode();

       if(!DataSourceShardingConst.SHARDING_LOGS_TABLE_LIST.contains(shardingValue.getLogicTableName())){return availableTargetNames.iterator().next();}

       for (String each : availableTargetNames) {
            // Picks the first target whose name ends with the digits of the remainder; if none
            // matches, UnsupportedOperationException is thrown.
            if (each.endsWith(hash%nodeCounts+"")) {
                return each;
            }
        }
        throw new UnsupportedOperationException();
        
    }
}
