/*
 * Stores and reads UAF authenticator registrations in the t_authenticators table and their
 * certificates in t_certificate, all over one JDBC connection supplied at construction. Writes
 * bind values from an Authenticator or CertificateBean into a prepared statement. Reads map each
 * row back, mostly through mapAuthenticator, and some then attach spec metadata through
 * updateMetadata, which opens a spec store on the same connection. Many lookups and updates match
 * only ACTIVE rows, and a registration is identified by tenant, user name, formatted AAID and
 * Base64 key id. Each method closes, in finally, the statements and result sets it opens.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.Authenticator;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.CertificateBean;
import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.uaf.protocol.v1.schema.PNGCharacteristics;
import com.ixdario.uaf.protocol.v1.schema.UserInfoBean;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JDBC implementation of AuthenticatorStore whose instances keep no state between calls beyond the
 * connection they were given.
 */
public class JdbcAuthenticatorDao implements AuthenticatorStore{
    private static final Logger log = LogManager.getLogger(JdbcAuthenticatorDao.class);

    /**
     * The connection every query and update here runs on; it is also handed to the spec store and
     * the device details DAO, so they share it.
     */
    private Connection connection;

    /**
     * Guice assisted injection: the caller passes the connection through a generated factory
     * rather than the injector binding it.
     */
    @AssistedInject
    public JdbcAuthenticatorDao(@Assisted Connection connection) {
        this.connection = connection;
    }

    /**
     * Inserts one registration row. The metadata id comes from the attached spec when there is
     * one, else from specDBID. SneakyThrows lets checked exceptions leave without a throws clause,
     * here and on the other annotated methods.
     */
    @SneakyThrows
    @Override
    public void addAuthenticator(Authenticator authenticator) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Twenty-three columns and twenty-three '?' marks; adding a column means adding a mark and
        // a setter call at the same position.
        String sql = "INSERT INTO t_authenticators (auth_id,user_name,cust_no,tenant_id,metadata_id, aaid, keyid,pubkey,"
                + " key_format"
                + ","
                + "sign_counter,reg_counter,uvi,uvs,device_id,auth_type,trans_type,png_char,status,createts,updatets,mobile,rf1,rf2) "
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // The shared Gson from UAFSchemaBuilder is used so the JSON written here is what
        // mapAuthenticator parses back.
        Gson gson = UAFSchemaBuilder.getGson();
        String metadataDBID;
        AuthenticatorSpec metadata = authenticator.getMetadata();
        // An attached spec wins over specDBID; an attached spec with a null id is rejected with
        // DB_QUERY_METADATA_FAILED before any statement is prepared.
        if (metadata != null) {
            metadataDBID = authenticator.getMetadata().getID();
            if (authenticator.getMetadata().getID()==null) {
                log.error("Invalid authenticator specification id:{} for AAID:{}",authenticator.getMetadata().getID(),authenticator.getMetadata().getAAID());

                throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED,
                        "Invalid authenticator specification id: "+authenticator.getMetadata().getID()+" for AAID: "+authenticator.getMetadata().getAAID());
            }
        } else {
            // Without an attached spec, metadata_id takes whatever specDBID holds, which may be
            // null.
            metadataDBID = authenticator.getSpecDBID();
        }
        try {
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

            int index = 1;
            ps.setString(index++, authenticator.getID());
            // User name and device id are trimmed before storage, so both must be non-null or
            // trim() throws a NullPointerException.
            ps.setString(index++, authenticator.getUserName().trim());
            ps.setString(index++, authenticator.getCustNo());
            // The app id fills the tenant_id column; mapAuthenticator reads tenant_id back into
            // appID.
            ps.setString(index++, authenticator.getAppID());
            ps.setString(index++, metadataDBID);
            // AAID is stored in its formatted text form and the key id as Base64 of its bytes;
            // lookups that take aaId and keyId strings must pass these same forms to match a row.
            ps.setString(index++, authenticator.getAAID().format());
            ps.setString(index++, Convert.toBase64(authenticator.getKeyID().getId()));

            ps.setString(index++, authenticator.getPubKey());
            ps.setInt(index++, authenticator.getKeyFormat());
            ps.setInt(index++, authenticator.getSignCounter());
            ps.setInt(index++, authenticator.getRegCounter());
            ps.setString(index++, authenticator.getUvi());
            // uvs is stored as a JSON array of strings; mapAuthenticator parses it back with the
            // same element type.
            String uvsval = gson.toJson(authenticator.getUvs(), new TypeToken<List<String>>() {
            }.getType());
            log.info("uvsval=" + uvsval);
            ps.setString(index++, uvsval);
            ps.setString(index++, authenticator.getDeviceID().trim());
            ps.setString(index++, authenticator.getAuthType());
            ps.setString(index++, authenticator.getTransType());

            // png_char holds the PNG characteristics as a JSON list, read back by
            // mapAuthenticator.
            ps.setString(index++, gson.toJson(authenticator.getPngCharacteristics(),
                    new TypeToken<List<PNGCharacteristics>>() {
                    }.getType()));
            ps.setInt(index++, authenticator.getStatus());
            // One timestamp feeds both createts and updatets, so a new row starts with equal
            // values.
            Calendar c = Calendar.getInstance();
            Timestamp t = new Timestamp(c.getTime().getTime());
            ps.setTimestamp(index++, t);
            ps.setTimestamp(index++, t);
            ps.setString(index++, authenticator.getMobile());
            ps.setString(index++, authenticator.getRf1());
            ps.setString(index++, authenticator.getRf2());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}", new Object[]{sql});
            log.error("The following SQL statement failed to execute "+sql,e);
            // The SQLException is kept as the cause of the DB_INSERT_AUTHENTICATOR_FAILED error.
            throw new DbProcessorException(UAFErrorCode.DB_INSERT_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Returns every ACTIVE registration of a user in one tenant, each fully mapped but without
     * spec metadata, since updateMetadata is not called here. An unknown user yields an empty set,
     * not null.
     */
    @SneakyThrows
    @Override
    public Set<Authenticator> queryAuthenticatorsByPair(String userName, String tenantId) {
        // mapAuthenticator reads the first thirteen columns by position, so this list must keep
        // auth_id through png_char in this order; status appears twice, and columns after png_char
        // are read by name. The other fully mapped queries repeat this list for the same reason.
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ",sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2"
                + " FROM t_authenticators "
                 + " WHERE tenant_id=? "
                + "AND user_name=? "
                + " AND status=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Authenticator> authenticators = new HashSet<>();
        try {
            ps = connection.prepareStatement(sql);
            // Binding follows the WHERE clause, tenant first, although the parameters arrive as
            // user then tenant.
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setInt(3,Constants.AuthenticatorStatus.ACTIVE.getStatus());
            rs = ps.executeQuery();
            Authenticator authenticator;
            while (rs.next()) {
                authenticator = mapAuthenticator(rs);
                authenticators.add(authenticator);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
        return authenticators;
    }

    /**
     * 根据userName appId aaId keyId 唯一确定一条数据
     */
    @SneakyThrows
    @Override
    public Authenticator findAuthenticator(String tenantId, String username, String aaId, String keyId) {
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ",sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2"
                +" FROM t_authenticators "
                + " where tenant_id=? AND user_name=? and aaid=? and keyid=?"
                + " and status=?";
                
        PreparedStatement ps = null;
        ResultSet rs = null;
        Authenticator authenticator = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, username);
            ps.setString(3, aaId);
            ps.setString(4, keyId);
            ps.setInt(5, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            rs = ps.executeQuery();
            // Only the first matching row is used; when none matches the method returns null
            // instead of throwing.
            if (rs.next()) {
                authenticator = mapAuthenticator(rs);
            }
            // A found authenticator gets its spec attached and its AAID replaced by the spec's; a
            // missing spec makes the whole lookup throw DB_QUERY_METADATA_FAILED.
            if (null != authenticator) {
                updateMetadata(new HashSet<>(Collections.singletonList(authenticator)));
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",sql);
            log.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
        return authenticator;
    }

    /**
     * Lists a user's ACTIVE authenticators on one device, newest update first, as light objects:
     * only user name, tenant, auth type, trans type, device id and status are filled, the first
     * two copied from the arguments rather than the row. Key, AAID, counters and metadata stay
     * unset.
     */
    @SneakyThrows
    @Override
    public List<Authenticator> getAuthenticatorsByUser(String userName, String tenantId, String deviceId) {
        PreparedStatement ps = null;
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ",sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2 "
                + "FROM t_authenticators"
                + " WHERE tenant_id=? AND user_name=? "
                + " AND device_id=? AND status=? ORDER BY updatets DESC ";

        ResultSet rs = null;
        // A list rather than a set keeps the ORDER BY updatets DESC order.
        List<Authenticator> authenticators = new ArrayList<>();

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setString(3, deviceId);
            ps.setInt(4, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            rs = ps.executeQuery();

            Authenticator authenticator = null;
            while (rs.next()) {
                authenticator = new Authenticator();
                authenticator.setUserName(userName);
                authenticator.setAppID(tenantId);
                authenticator.setAuthType(rs.getString("auth_type"));
                authenticator.setTransType(rs.getString("trans_type"));
                authenticator.setDeviceID(rs.getString("device_id"));
                authenticator.setStatus(rs.getInt("status"));
                authenticators.add(authenticator);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

        return authenticators;
    }

    /**
     * Same light mapping and newest-first order as getAuthenticatorsByUser, but across all of the
     * user's devices and limited to the REMOTE_FACEPRINT and REMOTE_VOICEPRINT auth types.
     */
    @SneakyThrows
    @Override
    public List<Authenticator> getRemoteAuthenticatorsByUser(String userName, String tenantId) {
        PreparedStatement ps = null;
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ",sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2 "
                + "FROM t_authenticators"
                + " WHERE tenant_id=? AND user_name=? "
                + " AND auth_type in (?,?) AND status=? ORDER BY updatets DESC ";

        ResultSet rs = null;
        List<Authenticator> authenticators = new ArrayList<>();

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            // The two IN placeholders are fixed to these auth type codes; the caller cannot widen
            // them.
            ps.setString(3, Constants.AuthType.REMOTE_FACEPRINT.getAuthType());
            ps.setString(4, Constants.AuthType.REMOTE_VOICEPRINT.getAuthType());
            ps.setInt(5, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            rs = ps.executeQuery();

            Authenticator authenticator = null;
            while (rs.next()) {
                authenticator = new Authenticator();
                authenticator.setUserName(userName);
                authenticator.setAppID(tenantId);
                authenticator.setAuthType(rs.getString("auth_type"));
                authenticator.setTransType(rs.getString("trans_type"));
                authenticator.setDeviceID(rs.getString("device_id"));
                authenticator.setStatus(rs.getInt("status"));
                authenticators.add(authenticator);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

        return authenticators;
    }


    /**
     * Fully mapped authenticators matching tenant, user, device, auth type, trans type and the
     * given status. Metadata is attached only when the status asked for is ACTIVE; for any other
     * status rows come back with specDBID but no spec.
     */
    @SneakyThrows
    @Override
    public Set<Authenticator> queryAuthenticatorsByAttributes(String userName, String tenantId, String deviceId, String authType, String transType, int status) {
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
            + "key_format" + ","
            + "sign_counter,reg_counter,"
            + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2"
            +" FROM t_authenticators"
            + " where tenant_id=? and user_name=? and auth_type=? and trans_type=? and  device_id=? and status=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Authenticator> authenticators = new HashSet<>();

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setString(3, authType);
            ps.setString(4, transType);
            ps.setString(5, deviceId);
            ps.setInt(6, status);
            rs = ps.executeQuery();
            Authenticator authenticator = null;
            while (rs.next()) {
                authenticator = mapAuthenticator(rs);
                authenticators.add(authenticator);
            }

            // Because spec lookup runs only for ACTIVE queries, a disabled registration whose spec
            // row is gone can still be listed, while an ACTIVE one with a missing spec makes the
            // call throw.
            if (status == Constants.AuthenticatorStatus.ACTIVE.getStatus()) {
                updateMetadata(authenticators);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
        return authenticators;
    }

    /**
     * Same query as queryAuthenticatorsByAttributes, but updateMetadata is never called: metadata
     * stays unset, the AAID is the one parsed from the aaid column, and a missing spec cannot
     * cause a failure.
     */
    @SneakyThrows
    @Override
    public Set<Authenticator> queryAuthenticatorsByAttributesExact(String userName, String tenantId, String deviceId, String authType, String transType, int status) {
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ","
                + "sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2"
                + " FROM t_authenticators"
                + " where tenant_id=? and user_name=? and auth_type=? and trans_type=? and  device_id=? and status=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Authenticator> authenticators = new HashSet<>();

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setString(3, authType);
            ps.setString(4, transType);
            ps.setString(5, deviceId);
            ps.setInt(6, status);
            rs = ps.executeQuery();
            Authenticator authenticator = null;
            while (rs.next()) {
                authenticator = mapAuthenticator(rs);
                authenticators.add(authenticator);
            }

        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
        return authenticators;
    }


    /**
     * Like queryAuthenticatorsByAttributes without the device filter, so it spans all of the
     * user's devices; metadata is attached only when status is ACTIVE.
     */
    @SneakyThrows
    @Override
    public Set<Authenticator> queryAuthenticatorsByFilter(String userName, String tenantId, String authType, String transType, int status) {
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ","
                + "sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2"
                + " FROM t_authenticators" 
                + " where tenant_id=? and user_name=? and auth_type=? and trans_type=? and status=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Authenticator> authenticators = new HashSet<>();

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setString(3, authType);
            ps.setString(4, transType);
            ps.setInt(5, status);
            rs = ps.executeQuery();
            Authenticator authenticator = null;
            while (rs.next()) {
                authenticator = mapAuthenticator(rs);
                authenticators.add(authenticator);
            }

            if (status == Constants.AuthenticatorStatus.ACTIVE.getStatus()) {
                updateMetadata(authenticators);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

        return authenticators;
    }

    /**
     * Device-independent twin of queryAuthenticatorsByFilter that skips updateMetadata, so only
     * specDBID points at the spec.
     */
    @SneakyThrows
    @Override
    public Set<Authenticator> queryAuthenticatorsByFilterExact(String userName, String tenantId, String authType, String transType, int status) {
        String sql = "SELECT auth_id,user_name,cust_no,metadata_id,aaid,keyid,pubkey,"
                + "key_format"
                + ","
                + "sign_counter,reg_counter,"
                + "device_id,status,png_char,auth_type,trans_type,status,createts,updatets,tenant_id,uvi,uvs,mobile ,rf1,rf2"
                + " FROM t_authenticators"
                + " where tenant_id=? and user_name=? and auth_type=? and trans_type=? and status=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Authenticator> authenticators = new HashSet<>();

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setString(3, authType);
            ps.setString(4, transType);
            ps.setInt(5, status);
            rs = ps.executeQuery();
            Authenticator authenticator = null;
            while (rs.next()) {
                authenticator = mapAuthenticator(rs);
                authenticators.add(authenticator);
            }

        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

        return authenticators;
    }

    /**
     * Moves one registration to a new status and stamps updatets. The row must still carry the
     * status held in the passed object, so this acts as a compare-and-set: an object with ACTIVE
     * status matches only an ACTIVE row, and if the row was already changed, zero rows update and
     * the method returns false.
     */
    @SneakyThrows
    @Override
    public boolean setAuthenticatorStatus(Authenticator authenticator, int status) {
        String sql = "update t_authenticators set status= ? , updatets=? where tenant_id=? "
                + "AND user_name=? and aaid=? and keyid=? and status=?";
        PreparedStatement ps = null;

        try {
            ps = connection.prepareStatement(sql);
            Calendar c = Calendar.getInstance();
            Timestamp t = new Timestamp(c.getTime().getTime());

            ps.setInt(1, status);
            ps.setTimestamp(2, t);
            ps.setString(3, authenticator.getAppID());
            ps.setString(4, authenticator.getUserName());
            ps.setString(5, authenticator.getAAID().format());
            // The key id is re-encoded to Base64 and the AAID formatted, matching how
            // addAuthenticator stored them.
            ps.setString(6, Convert.toBase64(authenticator.getKeyID().getId()));
            // The object's current status, not the new one, selects the row.
            ps.setInt(7, authenticator.getStatus());

            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql});
            throw new DbProcessorException(UAFErrorCode.DB_DEL_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }
    }


    /**
     * Builds a full Authenticator from the current row of a result set that uses the shared column
     * list. It reads only that row and never advances the cursor, so callers drive rs.next()
     * themselves. Being protected, it can be reused or overridden by subclasses.
     */
    @SneakyThrows
    protected Authenticator mapAuthenticator(ResultSet rs) {
        Authenticator authenticator = new Authenticator();
        Gson gson = UAFSchemaBuilder.getGson();

        try {
            int index = 1;
            authenticator.setID(rs.getString(index++));
            authenticator.setUserName(rs.getString(index++));
            authenticator.setCustNo(rs.getString(index++));
            // metadata_id goes to specDBID, which updateMetadata later uses to load the spec.
            authenticator.setSpecDBID(rs.getString(index++));
            // The AAID text is parsed and the Base64 key id decoded back to bytes, reversing
            // addAuthenticator's encoding.
            authenticator.setAAID(new AAID().parse(rs.getString(index++)));
            authenticator.setKeyID(new KeyID().withId(Convert.fromBase64(rs.getString(index++))));
            authenticator.setPubKey(rs.getString(index++));
            // getInt returns 0 for SQL NULL, so a missing key format or counter reads as 0.
            authenticator.setKeyFormat(rs.getInt(index++));
            authenticator.setSignCounter(rs.getInt(index++));
            authenticator.setRegCounter(rs.getInt(index++));
            authenticator.setDeviceID(rs.getString(index++));
            // Position twelve is the first of the two status columns.
            authenticator.setStatus(rs.getInt(index++));
            // Gson returns null for a null JSON string, and the PNG characteristics are then left
            // as the new object has them.
            List<PNGCharacteristics> characteristicsList = gson.fromJson(rs.getString(index++),
                    new TypeToken<List<PNGCharacteristics>>() {
                    }.getType());
            if (characteristicsList != null) {
                authenticator.setPngCharacteristics(characteristicsList);
            }
            // From here columns are read by name, so their place in the SELECT does not matter.
            authenticator.setAppID(rs.getString("tenant_id"));
            authenticator.setUvi(rs.getString("uvi"));
            String uvsjson = rs.getString("uvs");
            // A blank uvs column leaves uvs untouched; JSON that fails to parse sets uvs to null
            // instead of failing, so one bad row does not abort the whole query.
            if (!TextUtil.isBlank(uvsjson)) {
                try {
                    List<String> uvs = gson.fromJson(uvsjson, new TypeToken<List<String>>() {
                    }.getType());
                    if (uvs != null) {
                        authenticator.setUvs(uvs);
                    }
                } catch (Exception e) {
                    authenticator.setUvs(null);
                }

            }
            authenticator.setAuthType(rs.getString("auth_type"));
            authenticator.setTransType(rs.getString("trans_type"));

            authenticator.setMobile(rs.getString("mobile"));
            authenticator.setRf1(rs.getString("rf1"));
            authenticator.setRf2(rs.getString("rf2"));

        } catch (SQLException e) {
            log.error(e);
            log.error("Failed to read the Authenticator Spec", e);
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        }
        return authenticator;
    }

    /**
     * Update Metadata for all the authenticators given.
     */
    @SneakyThrows
    private void updateMetadata(Set<Authenticator> authenticators) {
        // A spec store is created on this DAO's connection at each call, so spec reads run on the
        // same connection as the authenticator query.
        AuthenticatorSpecStore specStore = ProcessorProvider.createAuthenticatorSpecStore(connection);
        for (Authenticator authenticator : authenticators) {
            log.info("updateMetadata getSpecDBID="+authenticator.getSpecDBID());
            // If any authenticator has no spec the loop stops with DB_QUERY_METADATA_FAILED; the
            // caller then throws instead of returning the set, even though earlier entries were
            // already updated.
            AuthenticatorSpec specs = specStore.getSpecById(authenticator.getSpecDBID());
            if (null == specs) {
                String errorMsg = "No spec found for " + authenticator.getAAID().format() + " in spec table";
                log.error(errorMsg);
                throw new DbProcessorException(UAFErrorCode.DB_QUERY_METADATA_FAILED, errorMsg);
            }

            authenticator.setMetadata(specs);
            // After this the authenticator's AAID comes from the spec table rather than from the
            // aaid column.
            authenticator.setAAID(specs.getAAID());
        }
    }

    /**
     * Leaves connection null; every data method here uses it.
     */
    public JdbcAuthenticatorDao() {

    }

    /**
     * Delegates to the device details DAO on the same connection; this class runs no SQL of its
     * own for it.
     */
    @Override
    public void deleteDevice(String userName, String tenantId, String deviceId, String authType, String transType) {
        ProcessorProvider.createDeviceDetailsDao(this.connection).deleteDevice(userName, tenantId, deviceId, authType, transType);
    }

    /**
     * Replaces, rather than increments, the stored sign counter of ACTIVE rows matching tenant,
     * user, AAID text and Base64 key id, and stamps updatets. Failures are thrown, so the value
     * returned is always the executeUpdate row count, 0 when no active row matches.
     */
    @SneakyThrows
    @Override
    public int updateSignCounter(int counter, String tenantId, String username, String aaId, String keyId) {
        String sql = "update t_authenticators set sign_counter=? , updatets=? where tenant_id=? AND user_name=? and aaid=? and keyid=? and status=?";
        PreparedStatement ps = null;
        int flag = -1;
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(1,counter);
            Calendar c = Calendar.getInstance();
            ps.setTimestamp(2, new Timestamp(c.getTime().getTime()));
            ps.setString(3, tenantId);
            ps.setString(4, username);
            ps.setString(5, aaId);
            ps.setString(6, keyId);
            ps.setInt(7, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            flag = ps.executeUpdate();
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql});
            throw new DbProcessorException(UAFErrorCode.DB_UPDATE_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }
        return flag;
    }

    /**
     * Overwrites uvs and uvi of matching ACTIVE rows without touching updatets. uvs is written as
     * given, so it should be the JSON string array mapAuthenticator parses; anything else makes
     * later reads set uvs to null. A call that matches no row changes nothing and reports nothing.
     */
    @SneakyThrows
    @Override
    public void updateUvsAndUvi(String tenantId, String username, String aaId, String keyId, String uvs, String uvi) {

        int flag = -1;
        String sql = "update t_authenticators set uvs = ? , uvi = ?  where tenant_id=? AND user_name=? and aaid=? and keyid=? and status=?";

        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, uvs);
            ps.setString(2, uvi);
            ps.setString(3, tenantId);
            ps.setString(4, username);
            ps.setString(5, aaId);
            ps.setString(6, keyId);
            ps.setInt(7, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            flag = ps.executeUpdate();
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql});
            throw new DbProcessorException(UAFErrorCode.DB_UPDATE_AUTHENTICATOR_UVS_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }

    }

    /**
     * Counts the user's ACTIVE rows in the tenant, one per registration, so a device holding two
     * authenticators counts twice; count(device_id) skips rows whose device_id is NULL.
     */
    @SneakyThrows
    @Override
    public int countAuthenticatorsByUser(String userName, String tenantId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = 0;
        String sql ="select count(device_id) from t_authenticators"
                + " WHERE tenant_id=? AND user_name=? "
                + " AND status=?";
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, tenantId);
            ps.setString(2, userName);
            ps.setInt(3, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            rs = ps.executeQuery();

            // COUNT yields one row, so the loop assigns once.
            while (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql});
            log.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

        return result;
    }

    /**
     * Sets every ACTIVE registration of the user with this auth and trans type, across all
     * devices, to DISABLED and stamps updatets; rows in other statuses stay as they are and
     * matching nothing is not an error.
     */
    @SneakyThrows
    @Override
    public void disableAuthenticators(String userName, String tenantId, String authType, String transType) {
        PreparedStatement ps = null;
        String sql = "update t_authenticators set status=?,updatets=? where tenant_id=? and user_name=? and auth_type=? and trans_type=? and status=?";

        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, Constants.AuthenticatorStatus.DISABLED.getStatus());
            Calendar c = Calendar.getInstance();
            Timestamp t = new Timestamp(c.getTime().getTime());
            ps.setTimestamp(2, t);
            ps.setString(3, tenantId);
            ps.setString(4, userName);
            ps.setString(5, authType);
            ps.setString(6, transType);
            ps.setInt(7, Constants.AuthenticatorStatus.ACTIVE.getStatus());

            ps.executeUpdate();
        } catch (SQLException e) {
            // The SQLException is logged only at trace level before being wrapped and rethrown.
            log.trace(e);
            throw new DbProcessorException(UAFErrorCode.DB_UPDATE_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Inserts one certificate row. The bean's regCounter is stored in cert_no, whose maximum
     * getAuthenticatorCount reports, and createts comes from the bean rather than the clock.
     */
    @SneakyThrows
    @Override
    public void saveCertificate(CertificateBean certificateBean) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = " insert into t_certificate (crt_id,auth_id,keyid,cert_id,cert_text,cert_no,data1,data2,createts,tenant_id,device_id,auth_type,trans_type,aaid,is_repeat) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try {
            int index = 1;
            ps = connection.prepareStatement(sql);
            ps.setString(index++, certificateBean.getCrtId());
            ps.setString(index++,certificateBean.getAuthId());
            ps.setString(index++,certificateBean.getKeyId());
            ps.setString(index++,certificateBean.getCertId());
            ps.setString(index++,certificateBean.getCertText());
            ps.setInt(index++,certificateBean.getRegCounter());
            ps.setString(index++,certificateBean.getData1());
            ps.setString(index++,certificateBean.getData2());
            ps.setTimestamp(index++, certificateBean.getCreates());
            ps.setString(index++,certificateBean.getTenantId());
            ps.setString(index++,certificateBean.getDeviceId());
            ps.setString(index++,certificateBean.getAuthType());
            ps.setString(index++,certificateBean.getTransType());
            ps.setString(index++,certificateBean.getAaid());
            ps.setString(index++,certificateBean.getIsRepeat());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql});
            log.error("The following SQL statement failed to execute "+sql,e);
            throw new DbProcessorException(UAFErrorCode.DB_INSERT_CERTIFICATE_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Returns one certificate for the authenticator id, or null when none exists. Only nine
     * columns are read, so tenant, device, auth type, trans type, AAID and the repeat flag stay
     * unset on the result.
     */
    @SneakyThrows
    @Override
    public CertificateBean getCertificate(String authId) {
        String sql = "SELECT crt_id,auth_id,keyid,cert_id,cert_text,cert_no,data1,data2,createts from t_certificate WHERE auth_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            int index = 1;
            ps = connection.prepareStatement(sql);
            ps.setString(index++,authId);
            rs = ps.executeQuery();
            CertificateBean certificateBean = null;

            // With several rows for one auth_id, which comes first is left to the database, as the
            // query has no ORDER BY.
            if(!rs.next())
                return null;

            certificateBean = new CertificateBean();
            certificateBean.setAuthId(rs.getString("auth_id"));
            certificateBean.setCertId(rs.getString("cert_id"));
            certificateBean.setCertText(rs.getString("cert_text"));
            certificateBean.setCreates(rs.getTimestamp("createts"));
            certificateBean.setCrtId(rs.getString("crt_id"));
            certificateBean.setData1(rs.getString("data1"));
            certificateBean.setData2(rs.getString("data2"));
            certificateBean.setKeyId(rs.getString("keyid"));
            certificateBean.setRegCounter(rs.getInt("cert_no"));

            return certificateBean;

        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }


    /**
     * Returns the highest cert_no in t_certificate, not a row count. MAX over an empty table still
     * yields one row holding NULL, which getInt turns into 0; for cert_no values 3, 7 and 5 the
     * result is 7.
     */
    @SneakyThrows
    @Override
    public int getAuthenticatorCount() {
        String sql = "SELECT max(cert_no) max_no from t_certificate";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();

            if(!rs.next()){
                return 0;
            }else {
                return rs.getInt("max_no");
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}", new Object[]{sql, e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }

    /**
     * Lists certificates filtered by device id and auth type, mapped like getCertificate; no match
     * gives an empty list, never null.
     */
    @SneakyThrows
    @Override
    public List<CertificateBean> getCertificatesByAaid(String deviceId, String authType) {
        String sql = "SELECT crt_id,auth_id,keyid,cert_id,cert_text,cert_no,data1,data2,createts from t_certificate WHERE device_id = ? and auth_type = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            int index = 1;
            ps = connection.prepareStatement(sql);
            ps.setString(index++, deviceId);
            ps.setString(index++, authType);
            rs = ps.executeQuery();
            CertificateBean certificateBean = null;
            List<CertificateBean> certificateBeans = new ArrayList<CertificateBean>();

            while (rs.next()){
                certificateBean = new CertificateBean();
                certificateBean.setAuthId(rs.getString("auth_id"));
                certificateBean.setCertId(rs.getString("cert_id"));
                certificateBean.setCertText(rs.getString("cert_text"));
                certificateBean.setCreates(rs.getTimestamp("createts"));
                certificateBean.setCrtId(rs.getString("crt_id"));
                certificateBean.setData1(rs.getString("data1"));
                certificateBean.setData2(rs.getString("data2"));
                certificateBean.setKeyId(rs.getString("keyid"));
                certificateBean.setRegCounter(rs.getInt("cert_no"));

                certificateBeans.add(certificateBean);
            }
            return certificateBeans;
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}",  new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }
    }


    /**
     * Returns flat UserInfoBean rows for a user's ACTIVE registrations in a tenant, limited to the
     * given auth and trans types and, when deviceId is not blank, to that device. The SQL text is
     * built first, then values are bound in the order the clauses were appended: user, tenant,
     * status, each auth type, each trans type, then the device.
     */
    @SneakyThrows
    @Override
    public List<UserInfoBean> queryUserInfo(String userName, String tenantId, String deviceId, List<String> authTypes, List<String> transTypes) {
        List<UserInfoBean> userInfoBeans = new ArrayList<>();
        String sql = "select aaid,auth_type,cust_no,device_id,key_format,keyid,mobile,reg_counter,sign_counter,tenant_id,trans_type,user_name from t_authenticators where user_name = ? and tenant_id = ? and status = ?";
        // one placeholder per requested type, trailing comma cut off below
        String authSql = " and auth_type in (";
        for (int i = 0;i<authTypes.size();i++){
            authSql = authSql+"? ,";
        }
        // With two auth types the text reads " and auth_type in (? ,? ," before this cut and " and
        // auth_type in (? ,? ) " after the last comma is dropped and the parenthesis added.
        authSql = authSql.substring(0,authSql.length()-1);
        authSql = authSql +") ";
        sql = sql+authSql;
        String transSql = " and trans_type in (";
        for (int i = 0;i<transTypes.size();i++){
            transSql = transSql+"? ,";
        }
        transSql = transSql.substring(0,transSql.length()-1);
        transSql = transSql +") ";
        sql = sql+transSql;
        String deviceSql = " and device_id = ?";
        // The same isNotBlank test guards both adding this clause and binding its value, keeping
        // placeholders and bindings equal in number.
        if(TextUtil.isNotBlank(deviceId)){
            sql = sql+deviceSql;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Authenticator> authenticators = new HashSet<>();

        try {
            // With two auth types, one trans type and a device id, indexes run 1 to 7: three fixed
            // values, two auth types, one trans type, then the device.
            int index = 1;
            ps = connection.prepareStatement(sql);
            ps.setString(index++, userName);
            ps.setString(index++, tenantId);
            ps.setInt(index++, Constants.AuthenticatorStatus.ACTIVE.getStatus());
            for (String authType:authTypes){
                ps.setString(index++, authType);
            }
            for (String transType:transTypes){
                ps.setString(index++, transType);
            }
            if(TextUtil.isNotBlank(deviceId)){
                ps.setString(index++, deviceId);
            }
            rs = ps.executeQuery();

            UserInfoBean bean = null;
            while (rs.next()){
                bean = new UserInfoBean();
                bean.setAaid(rs.getString("aaid"));
                bean.setAuthType(rs.getString("auth_type"));
                bean.setCustNo(rs.getString("cust_no"));
                bean.setDeviceId(rs.getString("device_id"));
                // key_format is read as a string here, while addAuthenticator writes it with
                // setInt.
                bean.setKeyFormat(rs.getString("key_format"));
                bean.setKeyid(rs.getString("keyid"));
                bean.setMobile(rs.getString("mobile"));
                bean.setRegCounter(rs.getInt("reg_counter"));
                bean.setSignCounter(rs.getInt("sign_counter"));
                bean.setTenantId(rs.getString("tenant_id"));
                bean.setTransType(rs.getString("trans_type"));
                bean.setUserName(rs.getString("user_name"));
                userInfoBeans.add(bean);
            }
        } catch (SQLException e) {
            log.error("The following SQL statement failed to execute:\n {}", new Object[]{sql,e});
            throw new DbProcessorException(UAFErrorCode.DB_QUERY_AUTHENTICATOR_FAILED, e);
        } finally {
            JdbcCloser.closeResultSet(rs);
            JdbcCloser.closeStatement(ps);
        }

        return userInfoBeans;
    }

}
