/*
 * Reads and writes device rows in t_devices through one JDBC Connection supplied when the object
 * is created. Devices are never physically removed: deleteDevice and removeDevice mark rows
 * DELETED, and queryDevices returns only ACTIVE rows. Each method prepares its own statement and
 * binds parameters in placeholder order with a running index. Each method closes its statement,
 * and its result set where it opens one, in a finally block. Every SQLException is logged with the
 * SQL text and rethrown as a DbProcessorException carrying a UAF error code. The connection is
 * never committed or closed here, so its transaction and lifetime belong to the caller.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.util.IdGenerator;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDao implements DeviceDetailsDao {
    private static final Logger logger = LogManager.getLogger(DeviceDao.class);
    /**
     * Set once by the assisted-injection constructor and shared by every method. It stays null
     * after the no-argument constructor, and any data method on such an instance then fails at
     * prepareStatement with a NullPointerException.
     */
    private Connection connection;
    private final String updateDeviceSql = "update t_devices set status=? ,updatets = ? where tenant_id=? and user_name=? and auth_type=? and trans_type=?";

    /**
     * Guice assisted injection: whoever calls the factory passes the Connection in, so each
     * instance is bound to exactly one connection.
     */
    @AssistedInject
    public DeviceDao(@Assisted Connection connection) {
        this.connection = connection;
    }

    public DeviceDao() {

    }

    @Override
    @SneakyThrows
    public List<DeviceDetails> queryDevices(String userName, String tenantId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Running placeholder index: each set call takes the next position, so the set calls must
        // stay in the order tenant_id, user_name, status used by sql.
        int index = 1;
        List<DeviceDetails> result = new ArrayList<DeviceDetails>();
        String sql = "select dev_id,user_name,tenant_id,auth_type,trans_type,device_id,device_name,alias_name, device_type,os_type,os_version,imei,mac,status,createts,updatets from t_devices where  tenant_id=? and " +
                "user_name=? and status=?";
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(index++, tenantId);
            ps.setString(index++, userName);
            ps.setInt(index++, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            rs = ps.executeQuery();
            while (rs.next()) {
                DeviceDetails dev = new DeviceDetails();
                // Every text column is passed through TextUtil.escapeHtmlAndJs before it reaches
                // DeviceDetails, so callers receive escaped text. Note that the tenant_id column
                // lands in the appID property.
                dev.setId(TextUtil.escapeHtmlAndJs(rs.getString("dev_id")));
                dev.setUserName(TextUtil.escapeHtmlAndJs(rs.getString("user_name")));
                dev.setAppID(TextUtil.escapeHtmlAndJs(rs.getString("tenant_id")));
                dev.setAuthType(TextUtil.escapeHtmlAndJs(rs.getString("auth_type")));
                dev.setTransType(TextUtil.escapeHtmlAndJs(rs.getString("trans_type")));
                dev.setDeviceID(TextUtil.escapeHtmlAndJs(rs.getString("device_id")));
                dev.setDeviceName(TextUtil.escapeHtmlAndJs(rs.getString("device_name")));
                dev.setDeviceAliasName(TextUtil.escapeHtmlAndJs(rs.getString("alias_name")));
                dev.setDeviceType(TextUtil.escapeHtmlAndJs(rs.getString("device_type")));
                dev.setOsType(TextUtil.escapeHtmlAndJs(rs.getString("os_type")));
                dev.setOsVersion(TextUtil.escapeHtmlAndJs(rs.getString("os_version")));
                dev.setImei(TextUtil.escapeHtmlAndJs(rs.getString("imei")));
                dev.setMac(TextUtil.escapeHtmlAndJs(rs.getString("mac")));
                // The int status is turned into its decimal string, run through the same escaping
                // and parsed back to an int. A SQL NULL status arrives as 0 from getInt.
                dev.setStatus(Integer.parseInt(TextUtil.escapeHtmlAndJs(String.valueOf(rs.getInt("status")))));
                // createts is read as a Timestamp and turned into epoch milliseconds, then escaped
                // as a string and parsed back into a new Timestamp. A NULL column would make
                // getTime throw a NullPointerException, which the SQLException handler below does
                // not catch.
                dev.setCreateTimeStamp(new Timestamp(Long.parseLong(TextUtil.escapeHtmlAndJs(String.valueOf(rs.getTimestamp
                        ("createts").getTime())))));
                dev.setUpdateTimeStamp(new Timestamp(Long.parseLong(TextUtil.escapeHtmlAndJs(String.valueOf(rs.getTimestamp
                        ("updatets").getTime())))));
                result.add(dev);
            }
        } catch (SQLException e) {
            // Only the SQL text is logged, not the bound values. The SQLException is then wrapped
            // with the device-list query error code.
            logger.error("The following SQL statement failed to execute :\n {}", sql);
            logger.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_DEVICE_LIST_FAILED, e);
        } finally {
            // Both locals start as null, so these calls may receive null when prepareStatement or
            // executeQuery failed before assignment.
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
        return result;
    }

    /**
     * Soft-deletes the rows matching user, tenant, device id, auth type and transaction type by
     * setting status to DELETED. Only status changes, and zero matching rows is not an error.
     */
    @Override
    @SneakyThrows
    public void deleteDevice(String userName, String tenantId, String deviceId, String authType, String transType) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int index = 1;
        // Here user_name comes before tenant_id, unlike the tenant-first order of the other
        // statements. The set calls below follow this order: status, user, tenant, device, auth
        // type, transaction type.
        String sql = "update t_devices set status=? where user_name=? and tenant_id=? and device_id=? and auth_type=? and trans_type=?";
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(index++, Constants.AuthenticatorStatus.DELETED.getStatus());
            ps.setString(index++, userName);
            ps.setString(index++, tenantId);
            ps.setString(index++, deviceId);
            ps.setString(index++, authType);
            ps.setString(index++, transType);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("The following SQL statement failed to execute :\n {}", sql);
            logger.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_DEL_DEVICE_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Maps the current row by column position, so the select list must have exactly the sixteen
     * columns in findDevice's order, and the caller must already have moved the cursor with
     * next(). Text columns are escaped as in queryDevices. Status and timestamps are copied as
     * read, so a NULL timestamp stays null here instead of throwing.
     */
    private DeviceDetails toDeviceDetails(ResultSet resultSet) throws SQLException {
        DeviceDetails dev = new DeviceDetails();
        int index = 1;
        dev.setId(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setUserName(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setAppID(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setAuthType(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setTransType(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setDeviceID(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setDeviceName(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setDeviceAliasName(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setDeviceType(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setOsType(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setOsVersion(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setImei(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setMac(TextUtil.escapeHtmlAndJs(resultSet.getString(index++)));
        dev.setStatus(resultSet.getInt(index++));
        dev.setCreateTimeStamp(resultSet.getTimestamp(index++));
        dev.setUpdateTimeStamp(resultSet.getTimestamp(index++));
        return dev;
    }

    /**
     * Looks up one device by tenant, user, device id, auth type and transaction type, whatever its
     * status, so DELETED rows are returned too. Only the first row is mapped if several match, and
     * null is returned when none does.
     */
    @Override
    @SneakyThrows
    public DeviceDetails findDevice(String tenantId, String userName, String deviceId, String authType, String transType) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int index = 1;
        String sql = "select dev_id,user_name,tenant_id,auth_type,trans_type,device_id,device_name,alias_name, device_type," +
                "os_type,os_version,imei,mac,status,createts,updatets " +
                "from t_devices where tenant_id=? and user_name=? and device_id=? and auth_type=? and trans_type=?";
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(index++, tenantId);
            ps.setString(index++, userName);
            ps.setString(index++, deviceId);
            ps.setString(index++, authType);
            ps.setString(index++, transType);
            rs = ps.executeQuery();
            DeviceDetails devDetails = null;
            if (rs.next()) {
                devDetails = toDeviceDetails(rs);
            }
            return devDetails;
        } catch (SQLException e) {
            logger.error("The following SQL statement failed to execute :\n {}", sql);
            logger.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_DEVICE_LIST_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Writes details.getStatus() and the current time into updatets for the rows whose key columns
     * match the details. The key is appID as tenant_id, then user name, device id, auth type and
     * transaction type. Other columns are untouched, and a missing row changes nothing.
     */
    @Override
    @SneakyThrows
    public void updateDeviceStatus(DeviceDetails details) {
        PreparedStatement ps = null;
        int index = 1;
        // The update time comes from the JVM clock at call time, not from the database server.
        Calendar cal = Calendar.getInstance();
        Timestamp ts = new Timestamp(cal.getTime().getTime());
        String sql = "update t_devices set status=? ,updatets = ? where tenant_id=? and user_name=? and device_id=? and auth_type=?" +
                " and trans_type=?";
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(index++, details.getStatus());
            ps.setTimestamp(index++, ts);
            ps.setString(index++, details.getAppID());
            ps.setString(index++, details.getUserName());
            ps.setString(index++, details.getDeviceID());
            ps.setString(index++, details.getAuthType());
            ps.setString(index++, details.getTransType());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("The following SQL statement failed to execute :\n {}", sql);
            logger.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_ADD_DEVICE_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Inserts one row with a fresh dev_id from IdGenerator, so any id already held in details is
     * ignored. Status is written exactly as given, so the caller decides whether the device starts
     * ACTIVE.
     */
    @Override
    @SneakyThrows
    public void insertDevice(DeviceDetails details) {
        String sql = "insert into t_devices (dev_id,user_name,tenant_id,auth_type,trans_type,device_id,device_name, " +
                "alias_name,device_type, os_type,os_version,imei,mac,status,createts, updatets) values " +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            int index = 1;
            ps.setString(index++, IdGenerator.generateId());
            ps.setString(index++, details.getUserName());
            ps.setString(index++, details.getAppID());
            ps.setString(index++, details.getAuthType());
            ps.setString(index++, details.getTransType());
            ps.setString(index++, details.getDeviceID());
            ps.setString(index++, details.getDeviceName());
            ps.setString(index++, details.getDeviceAliasName());
            ps.setString(index++, details.getDeviceType());
            ps.setString(index++, details.getOsType());
            ps.setString(index++, details.getOsVersion());
            ps.setString(index++, details.getImei());
            ps.setString(index++, details.getMac());
            ps.setInt(index++, details.getStatus());
            // One Timestamp is bound to both createts and updatets, so a new row starts with equal
            // creation and update times.
            Calendar cal = Calendar.getInstance();
            Timestamp ts = new Timestamp(cal.getTime().getTime());
            ps.setTimestamp(index++, ts);
            ps.setTimestamp(index++, ts);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("The following SQL statement failed to execute :\n {}", sql);
            throw new DbProcessorException(UAFErrorCode.DB_ADD_DEVICE_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Soft-deletes every device of the user for the given tenant, auth type and transaction type,
     * whatever its device id. It sets status to DELETED and stamps updatets with the current time.
     */
    @Override
    @SneakyThrows
    public void removeDevice(String userName, String tenantId, String authType, String transType) {
        PreparedStatement ps = null;
        String sql = "update t_devices set status=? ,updatets = ? where tenant_id=? and user_name=? and auth_type=? and trans_type=?";
        try {
            ps = connection.prepareStatement(sql);
            Calendar cal = Calendar.getInstance();
            Timestamp ts = new Timestamp(cal.getTime().getTime());
            // Fixed positions instead of a running index. They must match the SQL order: status,
            // updatets, tenant_id, user_name, auth_type, trans_type.
            ps.setInt(1, Constants.AuthenticatorStatus.DELETED.getStatus());
            ps.setTimestamp(2, ts);
            ps.setString(3, tenantId);
            ps.setString(4, userName);
            ps.setString(5, authType);
            ps.setString(6, transType);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("The following SQL statement failed to execute :\n {}", sql);
            logger.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_DEL_DEVICE_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }


    }
}
