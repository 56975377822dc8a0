/*
 * Chooses the physical table. For tables in SHARDING_TABLE_LIST, the last four characters of the
 * sharding value are hashed, taken modulo the table visual node count, and mapped through the
 * table range list to an index. The table name ending in that index is returned, and other tables
 * keep their logic name.
 */
package com.ixdario.uap.common.db;

import io.shardingjdbc.core.api.algorithm.sharding.PreciseShardingValue;
import io.shardingjdbc.core.api.algorithm.sharding.standard.PreciseShardingAlgorithm;

import java.util.Collection;

/** 
*<br> 
*<p>功能描述: 表</p>  
*/
public final class ModuloShardingTableAlgorithm implements PreciseShardingAlgorithm<String> {
    
    @Override
    public String doSharding(final Collection<String> availableTargetNames, final PreciseShardingValue<String> shardingValue) {

    	Integer nodeCounts = DataSourceShardingConst.getConfigInfoInt(DataSourceShardingConst.DATASOURCE_TABLE_VISUAL_NODE_COUNT);
    	
    	// Uses the tail of the value, while the database algorithm uses the head, so the database
    	// and table choices come from different characters.
    	Integer hash = shardingValue.getValue().substring(shardingValue.getValue().length()-4).hashCode();
	    		
    	if(!DataSourceShardingConst.SHARDING_TABLE_LIST.contains(shardingValue.getLogicTableName())){return shardingValue.getLogicTableName();}
    	String rangeStr = DataSourceShardingConst.getConfigInfo(DataSourceShardingConst.DATASOURCE_TABLE_VISUAL_NODE_RANGE);
    	
    	Integer node = DataSourceShardingConst.getPhysicNodeByVisualNode(hash%nodeCounts,rangeStr);
        for (String each : availableTargetNames) {
            if (each.endsWith(node+"")) {
                return each;
            }
        }
        throw new UnsupportedOperationException();
        
    }
}
