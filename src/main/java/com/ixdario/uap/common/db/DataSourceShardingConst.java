/*
 * Holds the property keys and table names used for sharding, and reads their values from
 * sharding-db.properties, which is loaded once when the class initializes. Rule builders turn the
 * configured counts into inline sharding expressions. getPhysicNodeByVisualNode maps a visual node
 * to a physical index through a range list, and generateHashedUserName produces a SHA-1 hex
 * identity. The three sharding algorithms call these helpers on every routing decision. The only
 * shared state is the static Properties, which is filled at load time and afterwards only read.
 */
package com.ixdario.uap.common.db;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.util.TextUtil;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *<br> 
 *<p>功能描述: 分库分表</p>
 */
public class DataSourceShardingConst {

	private static final Logger LOG = LogManager.getLogger(DataSourceShardingConst.class);
	
	public static final String DATASOURCE_IMPL_CLASS="datasource.impl.class";
	
	public static final String SHARDING_KEY = "user_name";

	public static final String SHARDING_TABLE_AUTHENTICATORS="t_authenticators";
	
	public static final String SHARDING_TABLE_DEVICES="t_devices";
	
	/**
	 * Comma-joined list; the algorithms test a logic table name against it with String.contains,
	 * so the check is a substring match over the whole string.
	 */
	public static final String SHARDING_TABLE_LIST=SHARDING_TABLE_AUTHENTICATORS+","+SHARDING_TABLE_DEVICES;

	///LOG
	public static final String SHARDING_LOGS_TABLE_LIST = "t_fido_log";

	public static final String SHARDING_TABLE_FIDO_LOG = "t_fido_log";


	// master slave
	public static final String DATASOURCE_MASTERSLAVE_NAME = "datasource.masterslave.name";
	public static final String DATASOURCE_MASTERSLAVE_MASTER_JNDI="datasource.masterslave.master.jndi";
	public static final String DATASOURCE_MASTERSLAVE_SLAVE_JNDI_LIST="datasource.masterslave.slave.jndi.list";


	// sharding 
	public static final String DATASOURCE_SHARDING_DATABASE_JNDI_LIST="datasource.sharding.database.jndi.list";
	public static final String DATASOURCE_SHARDING_DATABASE_JNDI_DEFAUT="datasource.sharding.database.jndi.defaut";
	public static final String DATASOURCE_SHARDING_TABLE_JNDI="datasource.sharding.table.jndi";
	public static final String DATASOURCE_SHARDING_DATABASEANDTABLE_JNDI_LIST="datasource.sharding.databaseandtable.jndi.list";
	public static final String DATASOURCE_SHARDING_DATABASEANDTABLE_JNDI_DEFAULT="datasource.sharding.databaseandtable.jndi.default";
	public static final String DATASOURCE_SHARDING_DATABASEANDTABLE_NAME="datasource.sharding.databaseandtable.name";
	public static final String DATASOURCE_DATABASE_SHARDING_COUNT="datasource.database.sharding.count";
	public static final String DATASOURCE_TABLE_SHARDING_COUNT="datasource.table.sharding.count";
	public static final String DATASOURCE_JNDI_CORE_SINGLE="datasource.jndi.core.single";
	//core sharding
	public static final String DATASOURCE_DATABASE_VISUAL_NODE_COUNT="datasource.database.visual.node.count";
	/**
	 * Range keys hold comma-separated "low-high" pairs; the position of a pair is the physical
	 * node index returned by getPhysicNodeByVisualNode.
	 */
	public static final String DATASOURCE_DATABASE_VISUAL_NODE_RANGE="datasource.database.visual.node.range";
	public static final String DATASOURCE_TABLE_VISUAL_NODE_COUNT="datasource.table.visual.node.count";
	public static final String DATASOURCE_TABLE_VISUAL_NODE_RANGE="datasource.table.visual.node.range";
	
	// sharding and master-slave
	public static final String DATASOURCE_SHARDINGANDMASTERSLAVE_NAME="datasource.shardingandmasterslave.name";
	public static final String DATASOURCE_SHARDINGANDMASTERSLAVE_DEFAULT_JNDI="datasource.shardingandmasterslave.default.jndi";
	
	
	// logs db

	public static final String DATASOURCE_LOG_IMPL_CLASS = "datasource.log.impl.class";
	public static final String DATASOURCE_JNDI_LOGS_SINGLE = "datasource.jndi.logs.single";

	public static final String DATASOURCE_SHARDING_LOGS_DATABASE_JNDI_LIST="datasource.sharding.logs.database.jndi.list";

	public static final String DATASOURCE_LOGS_DATABASE_SHARDING_COUNT="datasource.logs.database.sharding.count";

	public static final String DATASOURCE_SHARDING_LOGS_DATABASE_JNDI_DEFAULT = "datasource.sharding.logs.database.jndi.default";

	/**
	 * Shared by every lookup and filled only by the static block below, so it stays empty if the
	 * resource is missing or unreadable.
	 */
	private static Properties prop=new Properties();
	static {
		// A missing resource gives a null stream and load fails; the error is only logged, so
		// later getProperty calls return null and the trim in getJndiSharding or getConfigInfo
		// throws NullPointerException.
		try (InputStream in = DataSourceShardingConst.class.getResourceAsStream("/sharding-db.properties")) {
			prop.load(in);
		} catch (Exception e) {
			LOG.error("DataSourceShardingConst static prop error",e);
		}
	}

	/**
	 * Trims the whole value and then splits on commas; single entries are not trimmed, so "a, b"
	 * yields "a" and " b".
	 */
	public static String[] getJndiSharding(String key) {
		return prop.getProperty(key).trim().split(_DEFAULT_SEPARATOR_COMMA);
	}

	/**
	 * Returns the first entry of the comma list, e.g. "ds0,ds1" gives "ds0".
	 */
	public static String getJndiSingle(String key) {
		return getJndiSharding(key)[0];
	}

	/**
	 * The name is looked up under the container's java:comp/env/ context. If the lookup fails, a
	 * UAFRuntimeException naming the JNDI name is thrown.
	 */
	public static DataSource getDataSourceForJndi(String jndi) {
		DataSource ds = null;
		try {
			InitialContext ic = new InitialContext();
			// The bound object is cast without a check, so a binding that is not a DataSource
			// raises ClassCastException rather than UAFRuntimeException.
			ds = (DataSource) ic.lookup("java:comp/env/" + jndi);
		} catch (NamingException e) {
			throw new UAFRuntimeException("获取不到" + jndi + "的JNDI名称", e);
		}

		return ds;
	}

	/**
	 * Blank input yields an empty list instead of null; other input is split on commas without
	 * trimming.
	 */
	public static List<String> getJndiListFromString(String jndiStr) {
		List<String> l = new ArrayList<String>();
		if(TextUtil.isBlank(jndiStr))return l;

		String[] list = jndiStr.split(_DEFAULT_SEPARATOR_COMMA);
		for (String s : list) {
			l.add(s);
		}

		return l;
	}

	/**
	 * Unlike getConfigInfoInt, trims the value before logging and returning it.
	 */
	public static String getConfigInfo(String key) {
		String value = prop.getProperty(key).trim();
		LOG.info("value from sharding-db.properties ==> "+value);
		return value;
	}
	/**
	 * Parses the raw property without trimming, so surrounding spaces in the file make parseInt
	 * throw NumberFormatException; a missing key does as well, since parseInt(null) throws it.
	 */
	public static Integer getConfigInfoInt(String key) {
		Integer value = Integer.parseInt(prop.getProperty(key));
		LOG.info("value from sharding-db.properties ==> "+value);
		return value;
	}

	/**
	 * Builds an expression covering every database and table suffix: with jndi "ds", logicTable
	 * "t_devices", 2 databases and 3 tables the result is "ds${0..1}.t_devices${[0,1,2]}".
	 * Database indices use a range, table indices an explicit list.
	 */
	public static String getDatabaseTableShardingRule(String jndi, String logicTable) {
		StringBuilder builder = new StringBuilder();
		Integer dbCnt = getConfigInfoInt(DataSourceShardingConst.DATASOURCE_DATABASE_SHARDING_COUNT);
		Integer tableCnt = getConfigInfoInt(DataSourceShardingConst.DATASOURCE_TABLE_SHARDING_COUNT);
		builder.append(jndi).append("${0..").append(dbCnt-1).append("}.").append(logicTable).append("${[");
		// A comma goes only between entries; a table count of 0 leaves "${[]}".
		for (int i = 0; i < tableCnt; i++) {
			builder.append(i);
			if(i!=tableCnt-1){
				builder.append(_DEFAULT_SEPARATOR_COMMA);
			}
		}
		builder.append("]}");
		return builder.toString();
	}
	/**
	 * Same table list as getDatabaseTableShardingRule but for one fixed data source: "ds",
	 * "t_devices" and 3 tables give "ds.t_devices${[0,1,2]}".
	 */
	public static String getDatabaseSingleTableShardingRule(String jndi, String logicTable) {
		StringBuilder builder = new StringBuilder();
		Integer tableCnt = getConfigInfoInt(DataSourceShardingConst.DATASOURCE_TABLE_SHARDING_COUNT);
		builder.append(jndi).append(".").append(logicTable).append("${[");
		for (int i = 0; i < tableCnt; i++) {
			builder.append(i);
			if(i!=tableCnt-1){
				builder.append(_DEFAULT_SEPARATOR_COMMA);
			}
		}
		builder.append("]}");
		return builder.toString();
	}
	
	/**
	 * Returns the index of the first "low-high" range that holds visualNode, bounds inclusive.
	 * With "0-49,50-99", 12 maps to 0, 90 to 1, and 159 to null because no range covers it. If
	 * ranges overlap, the earlier one wins.
	 */
	public static Integer getPhysicNodeByVisualNode(int visualNode,String rangeStr){
		String[] ranges = rangeStr.split(",");
		Integer node = null;
		for (int i = 0; i < ranges.length; i++) {
			String range = ranges[i];
			String[] n = range.split("-");
			// Each entry needs both bounds; they are parsed again on every call.
			if(visualNode>=Integer.parseInt(n[0]) && visualNode<=Integer.parseInt(n[1])){
				node = i;
				break;
			}
		}
		
		return node;
	}
	
	/**
	 * 生成hash用户名
	 */
	public static String generateHashedUserName(String userNameArg) {
		String userNameHasedString = null;

		try {
			// getBytes uses the platform default charset, so the digest of non-ASCII names depends
			// on it; the result is 40 lowercase hex characters.
			final byte[] mac = MessageDigest.getInstance("sha-1").digest(userNameArg.getBytes());
			LOG.info("Generate user identity={}", Hex.encodeHexString(mac));

			userNameHasedString = Hex.encodeHexString(mac);
		} catch (Exception e) {
			LOG.error("{} {}", "Generate user identity failed", e);
			throw new UAFRuntimeException("Generate user identity failed", e);
		}
		return userNameHasedString;
	}


	
	
	/**
	 * Runs the table range lookup on sample visual nodes and discards the results, so only a
	 * thrown exception shows anything.
	 */
	public static void main(String[] args) {
		
		int[] visualNodes = new int[]{0, 12,90,159};

		String  rangeStr = getConfigInfo(DATASOURCE_TABLE_VISUAL_NODE_RANGE);
		
		for (int i : visualNodes) {
			
			getPhysicNodeByVisualNode(i,rangeStr);
		}
	}
	
	
	
	public static final String _DEFAULT_SEPARATOR_COMMA = ",";
}
