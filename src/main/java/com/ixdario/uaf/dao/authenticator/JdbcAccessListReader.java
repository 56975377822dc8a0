/*
 * Reads access-control lists over one JDBC connection handed in at construction. Each query method
 * prepares its statement and copies rows into a fresh collection. It then closes the statement and
 * result set in a finally block and leaves the connection open for its owner. Any SQLException is
 * logged with the failing SQL and rethrown as a DbProcessorException with a query-specific error
 * code. The set-returning methods filter by tenant id and trim each value, so duplicates collapse
 * into one entry.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***************************************************************
 * @Description: 访问控制
 ****************************************************************/
public class JdbcAccessListReader implements AccessListDao {
	private static final Logger logger = LogManager.getLogger(JdbcAccessListReader.class);
	/**
	 * Shared by every query method and never closed here, so whoever supplies it keeps ownership
	 * of its lifecycle.
	 */
	private Connection connection;

	/**
	 * Leaves connection null, while every query method dereferences it.
	 */
	public JdbcAccessListReader(){
	}

	/**
	 * Guice assisted injection: the caller passes the Connection through a generated factory
	 * instead of the injector binding it.
	 */
	@AssistedInject
	public JdbcAccessListReader(@Assisted Connection connection) {
		this.connection = connection;
	}

	/**
	 * 获取白名单
	 */
	@Override
	@SneakyThrows
	public List<WhiteList> getWhiteList(){
		// Reads every white-list row, with no tenant filter.
		String sql = "SELECT wl_id,visit_address,tenant_id FROM t_white_list";
		PreparedStatement ps=null;
		ResultSet rs=null;
		WhiteList whiteList=null;
		List<WhiteList> whiteLists=new ArrayList<WhiteList>();
		try {
			ps=connection.prepareStatement(sql);
			rs=ps.executeQuery();
			while (rs.next()){
				whiteList=new WhiteList();
				whiteList.setId(rs.getString("wl_id"));
				whiteList.setVisitAddress(rs.getString("visit_address"));
				// The tenant_id column is stored as the entry's appID.
				whiteList.setAppID(rs.getString("tenant_id"));
				whiteLists.add(whiteList);
			}
		} catch (SQLException e) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			// @SneakyThrows on the method lets this exception leave without a throws clause, since
			// the interface method declares none.
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_WHITE_LIST_FAILED,e);
		}finally {
			JdbcCloser.closeStatement(ps);
			JdbcCloser.closeResultSet(rs);
		}
		// An empty table yields an empty list rather than null.
		return whiteLists;
	}

	/**
	 * 获取厂商名称
	 */
	@Override
	@SneakyThrows
	public Set<String> getVendorNames(String tenantId) {
		Set<String> vendorNames = new HashSet<String>();

			// The join keeps only vendors that the allow table links to the given tenant.
			String sql = "select t_vendor.vendor_name from t_vendor , t_vendor_allow " +
					"WHERE t_vendor.ven_id = t_vendor_allow.ven_id and t_vendor_allow.tenant_id = ?";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = connection.prepareStatement(sql);
				ps.setString(1,tenantId);
				rs = ps.executeQuery();
				while (rs.next()){
					// Trimming makes ' X ' and 'X' the same set entry.
					vendorNames.add(rs.getString("vendor_name").trim());
				}
			}catch (SQLException SQLe){
				logger.error("The following SQL statement failed to execute :\n {}", sql);
				throw new DbProcessorException(UAFErrorCode.DB_QUERY_VENDOR_LIST_FAILED,SQLe);
			}finally {
				JdbcCloser.closeStatement(ps);
				JdbcCloser.closeResultSet(rs);
			}

		return vendorNames;
	}

	/**
	 * 获取设备型号名称
	 */
	@Override
	@SneakyThrows
	public Set<String> getForbiddenEquipmentModels(String tenantId) {
		Set<String> equModel = new HashSet<String>();

		// Only equipment models that the forbid table lists for this tenant are returned.
		String sql = "select t_equipment.equ_model from t_equipment , t_equipment_forbid " +
				"where t_equipment.equ_id = t_equipment_forbid.equ_id and t_equipment_forbid.tenant_id = ?";
		PreparedStatement ps=null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, tenantId);
			rs = ps.executeQuery();
			while (rs.next()){
				equModel.add(rs.getString("equ_model").trim());
			}
		} catch (SQLException SQLe) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_EQUIPMENT_LIST_FAILED,SQLe);
		}finally {
			JdbcCloser.closeStatement(ps);
			JdbcCloser.closeResultSet(rs);
		}

		return equModel;
	}

	/**
	 * 获取黑名单deviceId
	 */
	@Override
	@SneakyThrows
	public Set<String> getForbiddenDeviceIds(String tenantId) {
		Set<String> deviceIds = new HashSet<String>();

		// Forbidden device ids come straight from one table, with no join.
		String sql = " select device_id from t_device_forbid where tenant_id = ?";
		PreparedStatement ps=null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, tenantId);
			rs = ps.executeQuery();
			while (rs.next()){
				deviceIds.add(rs.getString("device_id").trim());
			}
		} catch (SQLException SQLe) {
			logger.error("The following SQL statement failed to execute :\n {}", sql);
			throw new DbProcessorException(UAFErrorCode.DB_QUERY_DEVICEID_LIST_FAILED,SQLe);
		}finally {
			JdbcCloser.closeStatement(ps);
			JdbcCloser.closeResultSet(rs);
		}

		// Empty when the tenant has no forbidden devices.
		return deviceIds;
	}

}
