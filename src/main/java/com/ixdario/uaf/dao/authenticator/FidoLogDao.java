/*
 * Writes a list of FidoLog entries into t_fido_log as one JDBC batch on the Connection given at
 * construction. For finish operations of remote faceprint, voiceprint, ID auth and ID-face auth,
 * the request JSON is first parsed with the UAF Gson instance. The extensions of each embedded
 * response are set to null and the request is serialized again before storage. Request and
 * response are then cut to 4000 characters. Each entry is queued with addBatch, and one
 * executeBatch sends them all. Commit and closing of the connection are left to the caller.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.servlet.v1.request.AuthSendContext;
import com.ixdario.uaf.servlet.v1.request.IDAuthContext;
import com.ixdario.uaf.servlet.v1.request.ReceiveReqPayload;
import com.ixdario.uaf.servlet.v1.request.RegSendContext;
import com.ixdario.util.IdGenerator;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FidoLogDao implements FidoLogWriter {
    private static final Logger logger = LogManager.getLogger(FidoLogDao.class);
    /**
     * Supplied by the assisted-injection constructor; it stays null after the no-argument
     * constructor, so saveLogs would then fail at prepareStatement.
     */
    private Connection connection;

    @AssistedInject
    public FidoLogDao(@Assisted Connection connection) {
        this.connection = connection;
    }

    public FidoLogDao() {

    }

    @Override
    @SneakyThrows
    public void saveLogs(List<FidoLog> fidLogList) {
        PreparedStatement ps = null;
        String sql = "insert into t_fido_log(fl_id,transeq,tenant_id,auth_type,user_name,request,response,oper_type,oper_error," +
                "oper_code,local_ip,remote_ip,createts,trans_type)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try {
            ps = connection.prepareStatement(sql);
            for (FidoLog requestResponse : fidLogList) {
                String request = requestResponse.getRequest();
                String response = requestResponse.getResponse();

                // Reset for each entry so every row binds placeholders 1 to 14 again.
                int index = 1;
                // Any failure while rewriting the request, such as malformed JSON or a null
                // element, is caught and only logged. Because request is reassigned only as the
                // last step of each branch, the entry is then stored with its original request
                // text.
                try {
                    Gson gson;
                    Type type , responseListType;
                    String uafResponse;
                    ReceiveReqPayload requestParam;
                    // A blank or null auth type skips all rewriting, as does any auth type and
                    // operation pair not matched below.
                    if (TextUtil.isNotBlank(requestResponse.getAuthType())) {
                        //clear all extensions
                        if ((requestResponse.getAuthType().equals(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) && requestResponse
                                .getOperType() == Constants.Method
                                .REG_FINISH.getOperType()) ||
                                (requestResponse.getAuthType().equals(Constants.AuthType.REMOTE_VOICEPRINT.getAuthType())
                                        && requestResponse.getOperType() == Constants.Method
                                        .REG_FINISH.getOperType())) {

                            // Registration finish for remote faceprint or voiceprint. The request
                            // wraps a RegSendContext payload whose uafResponse field is itself a
                            // JSON string holding a list of RegistrationResponse.
                            gson = UAFSchemaBuilder.getGson();
                            type = new TypeToken<ReceiveReqPayload<RegSendContext>>() {
                            }.getType();
                            requestParam =
                                    gson.fromJson(request, type);
                            uafResponse =
                                    requestParam.getUafResponse();
                            responseListType = new TypeToken<List<RegistrationResponse>>() {
                            }.getType();
                            List<RegistrationResponse> responseList =
                                    gson.fromJson(uafResponse, responseListType);
                            // Extensions are set to null on every registration. The list is then
                            // serialized back into uafResponse, and the whole payload becomes the
                            // new request text.
                            for (RegistrationResponse registrationResponse : responseList) {
                                registrationResponse.getRegistration().setExtensions(null);
                            }
                            requestParam.setUafResponse(gson.toJson(responseList, responseListType));
                            request = gson.toJson(requestParam, type);
                        } else if ((requestResponse.getAuthType().equals(Constants.AuthType.REMOTE_FACEPRINT.getAuthType()) && requestResponse
                                .getOperType() == Constants.Method
                                .AUTH_FINISH.getOperType()) ||
                                (requestResponse.getAuthType().equals(Constants.AuthType.REMOTE_VOICEPRINT.getAuthType())
                                        && requestResponse.getOperType() == Constants.Method
                                        .AUTH_FINISH.getOperType())) {

                            // Authentication finish for the same two auth types follows the same
                            // steps with AuthSendContext and AuthenticationResponse. The Guava
                            // TypeToken subclass here yields a java.lang.reflect.Type that Gson
                            // accepts just as well.
                            gson = UAFSchemaBuilder.getGson();
                            type = new com.google.common.reflect.TypeToken<ReceiveReqPayload<AuthSendContext>>() {
                            }.getType();
                            requestParam =
                                    gson.fromJson(request, type);
                            uafResponse =
                                    requestParam.getUafResponse();
                            responseListType = new com.google.common.reflect.TypeToken<List<AuthenticationResponse>>() {
                            }.getType();
                            List<AuthenticationResponse> responseList =
                                    gson.fromJson(uafResponse, responseListType);
                            for (AuthenticationResponse authenticationResponse : responseList) {
                                authenticationResponse.getAuthentication().setExtensions(null);
                            }
                            requestParam.setUafResponse(gson.toJson(responseList, responseListType));
                            request = gson.toJson(requestParam, type);
                        } else if ((requestResponse.getAuthType().equals(Constants.AuthType.REMOTE_IDAUTH.getAuthType()) && requestResponse
                                .getOperType() == Constants.Method
                                .IDAUTH_FINISH.getOperType()) ||
                                (requestResponse.getAuthType().equals(Constants.AuthType.REMOTE_IDFACEAUTH.getAuthType())
                                        && requestResponse.getOperType() == Constants.Method
                                        .IDAUTH_FINISH.getOperType())) {
                            // Finish of remote ID auth or ID-face auth parses an IDAuthContext
                            // payload, then clears the extensions on each AuthenticationResponse
                            // in its uafResponse list.
                            gson = UAFSchemaBuilder.getGson();
                            Type idAuthType = new TypeToken<ReceiveReqPayload<IDAuthContext>>() {
                            }.getType();
                            requestParam =
                                    gson.fromJson(request, idAuthType);
                            uafResponse =
                                    requestParam.getUafResponse();
                            Type listAuthResponseType = new TypeToken<List<AuthenticationResponse>>() {
                            }.getType();
                            List<AuthenticationResponse> responseList =
                                    gson.fromJson(uafResponse, listAuthResponseType);
                            for (AuthenticationResponse authenticationResponse : responseList) {
                                authenticationResponse.getAuthentication().setExtensions(null);
                            }
                            requestParam.setUafResponse(gson.toJson(responseList, listAuthResponseType));
                            request =
                                    gson.toJson(requestParam, idAuthType);
                        }
                    }
                } catch (Exception exp) {
                    // The full request is logged before truncation, together with the exception
                    // message only, not its stack trace.
                    logger.error("split request error, message:" + exp.getMessage() + ", req:" + request);
                }

                // Request and response are cut to at most 4000 characters before they are stored.
                if (null != request && request.length() > 4000) {
                    // Example: a 5000-character request keeps characters 0 to 3999. The limit
                    // counts Java chars, not bytes. A null request or response is stored as null.
                    request = request.substring(0, 4000);
                }
                if (null != response && response.length() > 4000) {
                    response = response.substring(0, 4000);
                }

                // The bind order must match the fourteen columns in sql: a new fl_id, the
                // transaction number into transeq, appID into tenant_id, then auth type, user,
                // request, response, operation type, error, code, local IP and remote IP.
                ps.setString(index++, IdGenerator.generateId());
                ps.setString(index++, requestResponse.getTransNo());
                ps.setString(index++, requestResponse.getAppID());
                ps.setString(index++, requestResponse.getAuthType());
                ps.setString(index++, requestResponse.getUserName());
                ps.setString(index++, request);
                ps.setString(index++, response);
                ps.setInt(index++, requestResponse.getOperType());
                ps.setString(index++, requestResponse.getOperError());
                ps.setInt(index++, requestResponse.getOperCode());
                ps.setString(index++, requestResponse.getLocalIP());
                ps.setString(index++, requestResponse.getRemoteIP());
                // Each row takes its own timestamp from the JVM clock when it is bound, not when
                // the batch is executed.
                Calendar cal = Calendar.getInstance();
                Timestamp ts = new Timestamp(cal.getTime().getTime());
                ps.setTimestamp(index++, ts);
                ps.setString(index++, requestResponse.getTransType());
                // Queues the row. Nothing reaches the database until executeBatch below.
                ps.addBatch();
            }
            // Sends all queued rows in one round; the returned update counts are not checked.
            ps.executeBatch();
        } catch (SQLException e) {
            logger.error(e);
            throw new DbProcessorException(UAFErrorCode.DB_INSERT_FIDO_LOG_FAILED, e);
        } finally {
            JdbcCloser.closeStatement(ps);
        }

    }

}
