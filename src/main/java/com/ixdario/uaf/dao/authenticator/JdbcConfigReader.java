/*
 * Loads server configuration from database tables over one JDBC connection supplied at
 * construction and never closed here. Each method prepares a query and builds a new result object
 * from the rows. It then closes the result set and statement in finally. SQL failures are logged
 * with the SQL text and rethrown as DbProcessorException with an error code. getTenantFacets and
 * getPolicies run a nested query for each outer row through getFacetNames and getAaidsByPolicy, so
 * two statements are open on the connection at once. A facet counts as authorized only when its
 * decrypted auth code equals the facet name.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.common.AAIDJson;
import com.ixdario.uaf.common.PolicyJson;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.CryUtil;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @Description: UAS配置加载器
 ****************************************************************/
public class JdbcConfigReader implements ConfigDao {
	private static final Logger logger = LogManager.getLogger(JdbcConfigReader.class);
	/**
	 * Shared by every query, including the nested ones; the caller keeps ownership of it.
	 */
	private Connection connection;

	@AssistedInject
	public JdbcConfigReader(@Assisted Connection connection) {
		this.connection = connection;
	}

	/**
	 * 获取UAS系统配置信息
	 */
	@Override
	@SneakyThrows
	public Properties getSystemConfig() {
		String sql =
				"select config_ename,config_value,config_default_value from t_uas_config";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Properties props = new Properties();
		try {
			stmt = this.connection.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String value = rs.getString("config_value");
				// Falls back to config_default_value when config_value is blank, then to an empty
				// string: value '  ' with default '30' yields '30', and both blank yields ''.
				if (TextUtil.isBlank(value)) {
					value = rs.getString("config_default_value");
					if(TextUtil.isBlank(value)){
						value="";
					}
					props.put(rs.getString("config_ename"), value);
				} else {
					// Non-blank values are stored untrimmed, and a later row with the same
					// config_ename replaces the earlier one.
					props.put(rs.getString("config_ename"), rs.getString("config_value"));
				}
			}

		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(
					UAFErrorCode.DB_SYSTEM_CONFIG_LOAD_FAILED , e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}

		return props;
	}

	/**
	 * 获取租户设置
	 * @return tenant id -> facet names separated by ';'
	 */
	@Override
	@SneakyThrows
	public HashMap<String, String> getTenantFacets(){
		String sql =
				"select tenant_id from t_tenant";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<String, String> facetsMap = new HashMap<String, String>();
		try {
			stmt = this.connection.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The trimmed id serves both as the map key and as the query parameter for
				// getFacetNames.
				String tenantId = rs.getString("tenant_id").trim();
				// Runs a second query while this result set is still open on the same connection.
				String facetNames = getFacetNames(tenantId);
				// Tenants without any authorized facet get no entry, so looking them up returns
				// null.
				if(facetNames.length() > 0) {
					facetsMap.put(tenantId, facetNames);
				}
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_FACET_LOAD_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}

		return facetsMap;
	}

	/**
	 * 获取租户下facet信息
	 * @return authorized facet names separated by ';'
	 */
	@SneakyThrows
	public String getFacetNames(String tenantId) {
		String sql =
				"select facet_name,auth_code from t_facets where tenant_id=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String facetNames = "";
		try {
			stmt = this.connection.prepareStatement(sql);
			stmt.setString(1, tenantId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if(isFacetAuthorized(rs.getString("facet_name"), rs.getString("auth_code"))){
					// Authorized facets a and b build 'a;b;'.
					facetNames += rs.getString("facet_name") + ";";
				}
			}
			if (facetNames.length() > 0) {
				// Strips the trailing separator, so 'a;b;' becomes 'a;b'; with no authorized facet
				// the result stays ''.
				facetNames = facetNames.substring(0, facetNames.length() - 1);
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_FACET_LOAD_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}

		return facetNames;
	}

	/**
	 * auth_code 解密后须与 facet 名称一致
	 */
	private boolean isFacetAuthorized(String facetName, String encAuthCode) {
		// A null or blank auth code rejects the facet before any decryption is attempted.
		if (!TextUtil.isNotBlank(encAuthCode)) {
			return false;
		}

		String authCode = CryUtil.decryptMetaData(encAuthCode);
		// The decrypted code must be non-blank and equal the facet name exactly, case included.
		if (TextUtil.isNotBlank(authCode) && TextUtil.isNotBlank(facetName) && facetName.equals(authCode)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 初始化策略
	 * @return HashMap<String,PolicyJson>  key:POLICY_tenantId_authType_transType  value:PolicyJson
	 */
	@Override
	@SneakyThrows
	public HashMap<String, PolicyJson> getPolicies(){
		// Loads every policy row; each row's accepted AAIDs come from a nested query.
		String sql =
				"select * from t_policy";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<String, PolicyJson> policyMap = new HashMap<String, PolicyJson>();
		try {
			stmt = this.connection.prepareStatement(sql);
			rs = stmt.executeQuery();
			String key ="";
			while (rs.next()) {
				PolicyJson polJson = new PolicyJson();
				// Tenant t1, auth type fp and trans type reg give 'POLICY_t1_fp_reg'. A NULL
				// column appears as 'null' in the key, and rows sharing a key overwrite earlier
				// ones.
				key = "POLICY_" + rs.getString("tenant_id") + "_" + rs.getString("auth_type") + "_" + rs.getString("trans_type");
				// Nested query for each policy row on the same connection.
				polJson.setAccepted(getAaidsByPolicy(rs.getString("pl_id")));
				// Policies with no linked AAID are left out of the map.
				if(!polJson.getAccepted().isEmpty()){
					policyMap.put(key, polJson);
				}
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_POLICY_LOAD_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}
		return policyMap;
	}

	/**
	 * 获取接收的aaid集合
	 */
	@SneakyThrows
	public List<List<AAIDJson>> getAaidsByPolicy(String polId){
		// Joins policy links to authenticator metadata to find the AAIDs attached to one policy.
		String sql = "select b.aaid from t_policy_auth a,t_auth_metadata b "
				+ "where a.metadata_id=b.metadata_id and a.pl_id=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String aaid="";
		List<List<AAIDJson>> lsAaidOr = new ArrayList<List<AAIDJson>>();
		try {
			stmt = this.connection.prepareStatement(sql);
			stmt.setString(1, polId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes its own inner list holding one AAIDJson with one AAID. Rows A
				// and B give [[{aaid:[A]}], [{aaid:[B]}]], one outer entry per AAID.
				List<AAIDJson> andAaidJsons = new ArrayList<AAIDJson>();
				aaid=rs.getString("aaid");
				String[] s={aaid};
				AAIDJson aaidJson = new AAIDJson();
				// Arrays.asList returns a fixed-size list, so add or remove on it throws
				// UnsupportedOperationException.
				aaidJson.setAaid(Arrays.asList(s));
				andAaidJsons.add(aaidJson);
				lsAaidOr.add(andAaidJsons);
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_POLICY_LOAD_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}
		return lsAaidOr;
	}

	/**
	 * 获取租户facet信息
	 */
	@Override
	@SneakyThrows
	public List getFacetsByTenant(String tenantId){
		// Unlike getFacetNames, this returns every facet of the tenant without checking auth_code.
		String sql =
				"select facet_name,auth_code from t_facets where tenant_id=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List facetList =new ArrayList();
		try {
			stmt = this.connection.prepareStatement(sql);
			stmt.setString(1, tenantId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each name passes through TextUtil.escapeHtmlAndJs before it is added, in
				// result-set order.
				facetList.add(TextUtil.escapeHtmlAndJs(rs.getString("facet_name")));
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_FACET_LOAD_FAILED, e);
		} finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(stmt);
		}

		return facetList;
	}

	/**
	 * 获取tenantConfig表配置数据
	 */
	@Override
	@SneakyThrows
	public String getTenantConfig(String configName,String tenantId) {
		String sql = "SELECT config_value from t_tenant_config WHERE config_ename = ? and tenant_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays null when no row matches.
		String value =null;
		try {
			ps = this.connection.prepareStatement(sql);
			ps.setString(1,configName);
			ps.setString(2,tenantId);
			rs = ps.executeQuery();
			while (rs.next()){
				// If several rows match, the last one read wins.
				value = rs.getString("config_value");
				// Logs every value read at info level, together with the config name and tenant.
				logger.info("getConfigByTenantId:"+configName+","+tenantId+","+value);
			}
		}catch (SQLException e){
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.ERROR_DEVICE_NOT_FOUND,e);
		}finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(ps);
		}
		return value;
	}

	/**
	 * 获取字典表数据
	 */
	@Override
	@SneakyThrows
	public List<String> getDictTexts(String dictId) {
		// Returns the dictionary texts for one dt_id. With no ORDER BY, the list follows whatever
		// order the database returns, and no match gives an empty list.
		String sql = "SELECT dict_text from t_dict WHERE dt_id = ?";

		PreparedStatement ps = null;
		ResultSet rs = null;
		List dicts = new ArrayList();
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1,dictId);
			rs = ps.executeQuery();
			while (rs.next()){
				dicts.add(rs.getString("dict_text"));
			}
		}catch (SQLException e){
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException( UAFErrorCode.DB_QUERY_FAILED,e);
		}finally {
			JdbcCloser.closeResultSet(rs);
			JdbcCloser.closeStatement(ps);
		}

		return dicts;
	}
}
