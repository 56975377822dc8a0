/*
 * Shared helpers for the UAF servlet handlers: JSON list and error payloads, mapping exceptions to
 * status codes, filling the request log context with a per-appID IP whitelist check, a hashed user
 * identity, and the context string that finish handlers compare against the cached one. Device
 * details are checked against per-appID vendor, equipment model and device-ID lists. Each list is
 * read from the challenge store first, loaded from the database when the store returns nothing,
 * and written back to the store. Subclasses call these from their request methods; serverConfig is
 * resolved once per handler instance.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.AdditionUviException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.processor.exception.WhiteListDenyException;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.ixdario.uaf.server.RequestLogContext;
import com.ixdario.uaf.server.ServerConfig;
import com.ixdario.uaf.servlet.v1.validation.ValidationException;
import com.ixdario.uaf.servlet.v1.response.FidoRespPayload;
import com.ixdario.util.TextUtil;
import com.ixdario.util.support.JdbcCloser;
import com.ixdario.uas.plugin.exception.PluginGoOnBusinessException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseAuthHandler  {
    private static final Logger log = LogManager
    .getLogger(BaseAuthHandler.class);
    /**
     * Fetched from the injector once, when the handler is constructed.
     */
    protected ServerConfig serverConfig = GuiceUtil.getProcessorInjector()
            .getInstance(ServerConfig.class);

    public ServerConfig getServerConfig() {
        return serverConfig;
    }
    /**
     * A non-empty list is serialized into uafRequest with status OK. A null or empty list leaves
     * uafRequest null with INTERNAL_SERVER_ERROR and a fixed description.
     */
    public String buildListResponse(Gson gson,
            FidoRespPayload generalPayload, List<?> list) {
        String msg = null;
        int statusCode = Constants.StatusCode.INTERNAL_SERVER_ERROR.getCode();
        String description = "Server returned empty response.";
        if (null != list && !list.isEmpty()) {
            msg = gson.toJson(list);
            statusCode = Constants.StatusCode.OK.getCode();
            description = "OK";
        }

        generalPayload.setUafRequest(msg);
        generalPayload.setStatusCode(statusCode);
        generalPayload.setDescription(description);
        return gson.toJson(generalPayload);
    }

    /**
     * <p>
     * Title: buildErrorResponse
     * </p>
     * <p>
     * Description: 错误响应消息
     * </p>
     * @param generalPayload FpResponse数据载体
     * @param e 错误异常
     * @return 错误消息
     */
    public String buildErrorResponse(FidoRespPayload generalPayload,
            Exception e) {
        // Error payloads are always serialized with the default Gson, whatever instance the caller
        // used. Any request content is cleared first.
        Gson gson = UAFSchemaBuilder.getGson();
        generalPayload.setUafRequest(null);
        ErrorInfo errorInfo = buildErrorInfo(e);
        generalPayload.setStatusCode(errorInfo.statusCode);
        generalPayload.setDescription(errorInfo.description);
        generalPayload.setAdditionuvi(errorInfo.additionUvi);
        return gson.toJson(generalPayload);
    }

    /**
     * <p>
     * Title: buildErrorInfo
     * </p>
     * <p>
     * Description: 错误信息
     * </p>
     * @param e 错误异常
     * @return 错误信息
     */
    ErrorInfo buildErrorInfo(Exception e) {
        // These defaults stay for any exception that matches none of the branches below, or for a
        // UAFException with no error code.
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.statusCode = Constants.StatusCode.BAD_REQ.getCode();
        errorInfo.description = "Server did not understand the content of request.";
        // Branches are tested in order and the first match wins, so an exception matching more
        // than one type gets the earliest mapping.
        if (e instanceof AdditionUviException) {

            errorInfo.statusCode = ((AdditionUviException) e).getErrorCode()
                    .getStatusCode();
            errorInfo.description = ((AdditionUviException) e).getErrorCode()
                    .getMessage();
            // additionUvi is filled only on this branch; for every other type it stays null.
            errorInfo.additionUvi = ((AdditionUviException) e).getData();

        }else if (e instanceof PluginGoOnBusinessException) {
            errorInfo.statusCode = UAFErrorCode.PROTOCOL_GO_ON_BUSINESS.getStatusCode();
            // Uses the exception's own message rather than the error code's text.
            errorInfo.description = e.getMessage();
        } else if (e instanceof ValidationException) {
            ValidationException ve = (ValidationException) e;
            // Validation failures map to UNACCEPTABLE_CONTENT, with the validator's message as the
            // description.
            errorInfo.statusCode = Constants.StatusCode.UNACCEPTABLE_CONTENT
                    .getCode();
            errorInfo.description = ve.getValidationMessage();
        } else if (e instanceof UAFException) {
            IErrorCode errorCode = ((UAFException) e).getErrorCode();
            // A UAFException without an error code keeps the BAD_REQ defaults.
            if (errorCode != null) {
                errorInfo.statusCode = errorCode.getStatusCode();
                errorInfo.description = errorCode.getMessage();
            }
        } else if (e instanceof JsonParseException) {
            // JSON parse errors keep the generic description.
            errorInfo.statusCode = Constants.StatusCode.BAD_REQ.getCode();
        } else if (e instanceof UAFRuntimeException) {
            errorInfo.statusCode = Constants.StatusCode.BAD_REQ.getCode();
            errorInfo.description = e.getMessage();
        }
        return errorInfo;

    }

    /**
     * <p>
     * Title: checkWhiteListAndSetContext
     * </p>
     * <p>
     * Description: 黑白名单校验和日志上下文设置
     * </p>
     * @param request 请求消息
     * @param transNo 交易流水号
     * @param userName 用户名
     * @param appID 业务id
     * @param authType 认证类型
     * @param transType 交易类型
     * @param method 请求方法
     */
    @SneakyThrows
    protected void checkWhiteListAndSetContext(String request, String transNo,
            String userName, String appID, String authType, String transType,
            Constants.Method method) {
        // The log fields are set before the whitelist check, so a denied request is still recorded
        // with its details.
        RequestLogContext context = RequestLogContext.current();
        context.getFidoLog().setRequest(request);
        context.getFidoLog().setOperType(method.getOperType());
        context.getFidoLog().setAppID(appID);
        context.getFidoLog().setUserName(userName);
        context.getFidoLog().setTransNo(transNo);
        context.getFidoLog().setAuthType(authType);
        context.getFidoLog().setTransType(transType);
        try {
            // The switch is read from a freshly injected ServerConfig, not from the serverConfig
            // field. The client address is the remote IP already held in the log context.
            if (GuiceUtil.getProcessorInjector()
                    .getInstance(ServerConfig.class).isWhiteListSwitch()
                    && !isWhiteListed(context.getFidoLog().getRemoteIP(), context.getFidoLog()
                            .getAppID())) {
                throw new WhiteListDenyException(
                        UAFErrorCode.BIZ_WHITE_LIST_FORBIDDEN);
            }
        } catch (DbProcessorException e) {
            log.error(e);
            throw new WhiteListDenyException(
                    UAFErrorCode.BIZ_WHITE_LIST_FORBIDDEN, e);
        }
    }

    @SneakyThrows
    private boolean isWhiteListed(String visitAddress, String appID) throws DbProcessorException
    {
        // The store is read first; a failing read is only logged, and the method falls back to the
        // database as if nothing were cached.
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector()
                .getInstance(UAFChallengeStoreServiceProvider.class).get();
        List<WhiteList> whiteLists = null;
        try
        {
            whiteLists = challengeStore.<WhiteList> getWhiteList(
                    "uaf.whiteList");
        }
        catch (Exception e)
        {
            log.error(e);
        }
        if (null == whiteLists || whiteLists.isEmpty())
        {
            Connection connection = null;
            try
            {
                // Auto-commit connection for a single read, always closed in the finally block.
                connection = DbConnections
                        .getConnectionWithAutoCommit(true);
                whiteLists = ProcessorProvider
                        .createAccessListDao(connection).getWhiteList();
            }
            catch (SQLException e)
            {
                throw new DbProcessorException(
                        UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
            }
            finally
            {
                JdbcCloser.closeConnection(connection);
            }
        }

        // A non-empty list is written back to the store on every call, even when it came from the
        // store. A failed write is logged and does not affect the result.
        if (null != whiteLists && !whiteLists.isEmpty())
        {
            try
            {
                challengeStore.setWhiteList(
                        "uaf.whiteList",
                        whiteLists);
            }
            catch (ChallengeStoreException e)
            {
                log.error(e);
            }
            for (WhiteList whiteList : whiteLists)
            {
                // Access is granted only when one entry matches both the address and the appID.
                if (visitAddress.equals(whiteList.getVisitAddress())
                        && whiteList.getAppID().equals(appID))
                {
                    return true;
                }
            }
            return false;
        }

        // With no entries in either the store or the database, every caller is allowed.
        return true;
    }

    /**
     * 
     * <p>
     * Title: generateUserIdentity
     * </p>
     * <p>
     * Description: 生成用户唯一标识
     * </p>
     * @param userName 用户名
     * @param rf1 第一个关联因素
     * @param rf2 第二个关联因素
     * @return 用户唯一标识
     */
    protected String generateUserIdentity(String userName, String rf1,
            String rf2) {
        String keyOwnerIden;
        try {
            // The identity is the SHA-1 digest of the user name's bytes in the platform default
            // charset, as 40 lowercase hex characters. Any failure, including a null user name,
            // becomes a UAFRuntimeException.
            MessageDigest md = MessageDigest.getInstance("sha-1");
            keyOwnerIden = Hex.encodeHexString(md.digest(userName.getBytes()));
            log.info("Generate user identity={}", keyOwnerIden);
        } catch (Exception e) {
            log.error("{} {}", "Generate user identity failed", e);
            throw new UAFRuntimeException("Generate user identity failed", e);
        }
        return keyOwnerIden;
    }

    /**
     * <p>
     * Title: buildContextString
     * </p>
     * <p>
     * Description: 构造context字符串：userName:xx,rf1:xx,rf2:xx,appID:xx,
     * deviceID:xx,transType:xx,authType:xx(多个认证类型排序后直接拼接),challenge:xx
     * </p>
     * @param userName 用户名
     * @param rf1 第一个关联因素rf1
     * @param rf2 第二个关联因素rf2
     * @param appID 业务标识
     * @param deviceID 设备id
     * @param transType 交易类型
     * @param authTypes 认证类型
     * @param challenge 认证challenge
     * @return context
     */
    protected String buildContextString(String userName, String rf1,
            String rf2, String appID, String deviceID, String transType,
            List<String> authTypes, String challenge) {
        // Example: userName u, rf1 a, rf2 b, appID app, deviceID null, transType t, authTypes
        // ["02","01"] and challenge c give
        // "userName:u,rf1:a,rf2:b,appID:app,deviceID:null,transType:t,authType:0102,challenge:c".
        StringBuilder context = new StringBuilder();
        context.append("userName:");
        context.append(userName);
        context.append(",");
        context.append("rf1:");
        context.append(rf1);
        context.append(",");
        context.append("rf2:");
        context.append(rf2);
        context.append(",");
        context.append("appID:");
        context.append(appID);
        context.append(",");
        context.append("deviceID:");
        context.append(deviceID);
        context.append(",");
        context.append("transType:");
        context.append(transType);
        context.append(",");

        String authType = "";
        StringBuilder authTypeStr = new StringBuilder();
        // A copy is sorted so the caller's list keeps its order and the result does not depend on
        // input order. A null or empty list gives "authType:" followed directly by the comma.
        if (null != authTypes && !authTypes.isEmpty()) {
            List<String> sortedAuthTypes = new ArrayList<String>();
            sortedAuthTypes.addAll(authTypes);
            Collections.sort(sortedAuthTypes);
            for (String s : sortedAuthTypes) {
                authTypeStr.append(s);
            }
            authType = authTypeStr.toString();
        }
        context.append("authType:");
        context.append(authType);
        context.append(",");
        context.append("challenge:");
        context.append(challenge);
        return context.toString();
    }

    /**
     * <p>
     * Title: buildContextString
     * </p>
     * <p>
     * Description: 构造单一认证类型的context字符串，格式同上
     * </p>
     * @param userName 用户名
     * @param rf1 第一个关联因素rf1
     * @param rf2 第二个关联因素rf2
     * @param appID 业务ID
     * @param deviceID 设备指纹Device_ID
     * @param transType 交易类型
     * @param authType 认证类型
     * @param challenge 挑战值
     * @return context字符串
     */
    protected String buildContextString(String userName, String rf1,
            String rf2, String appID, String deviceID, String transType,
            String authType, String challenge) {
        // Wraps the single type in a one-element list so both overloads produce the same format.
        List<String> authTypes = new ArrayList<String>();
        authTypes.add(authType);
        return buildContextString(userName, rf1, rf2, appID, deviceID,
                transType, authTypes, challenge);
    }

    @SneakyThrows
    protected void validateDevice(DeviceDetails deviceDetails, String appID) {
        // Null details skip every device check.
        if(null != deviceDetails){
            log.debug("validate device:"+deviceDetails.getDeviceType() + "," +deviceDetails.getDeviceName());
            
            String deviceType = deviceDetails.getDeviceType();
            String deviceName = deviceDetails.getDeviceName();
            
            if(!TextUtil.isBlank(deviceType)){
                Set<String> allowVendors = loadVendorAllowSet(appID);
                // Each loaded set always contains the empty-string marker, so a size above 1 means
                // at least one real vendor is configured. With no vendors configured, any device
                // type passes.
                if (allowVendors.size() > 1) {

                    log.debug("type:" + deviceType + ",set:" + allowVendors);
                    if (!allowVendors.contains(deviceType)) {
                        throw new UAFException(
                                UAFErrorCode.DEVICE_NOT_IN_WHITELIST);
                    }
                }
            }
            
            if(!TextUtil.isBlank(deviceName)){
                Set<String> forbidEquipments = loadEquipmentForbidSet(appID);

                // Same marker rule as for vendors: the forbidden-model check applies only when at
                // least one real model is listed.
                if (forbidEquipments.size() > 1) {
                    log.debug("name:" + deviceName + ",set:" + forbidEquipments);
                    if (forbidEquipments.contains(deviceName)) {
                        throw new UAFException(
                                UAFErrorCode.DEVICE_IN_BLACKLIST);
                    }
                }
            }

            String deviceId = deviceDetails.getDeviceID();
            // No size guard is needed here, because blank IDs are skipped and so can never match
            // the empty-string marker.
            if (TextUtil.isNotBlank(deviceId)) {
                Set<String> forbidDeviceIdSet = loadDeviceIdBlacklist(appID);
                if (forbidDeviceIdSet.contains(deviceId)) {
                    throw new UAFException(
                            UAFErrorCode.DEVICE_ID_IN_BLACKLIST);
                }
            }
        }
    }
    
    @SneakyThrows
    private Set<String> loadDeviceIdBlacklist(String appID) {
        // Each load helper follows the same pattern: read the store set, and only when it is empty
        // load from the database, add the marker and write the set back.
        ChallengeStore challengeStore = GuiceUtil.getProcessorInjector()
                .getInstance(UAFChallengeStoreServiceProvider.class).get();
        try {
            String key = "uaf.cache.device.forbid."+appID;
            Set<String> deviceIdSet = challengeStore.smembers(key);
            // An empty store set is treated as a cache miss. Because the marker is always added,
            // an appID with no database rows still produces a non-empty cached set and does not
            // hit the database again.
            if (deviceIdSet.isEmpty()) {
                deviceIdSet = new HashSet<>();
                Connection conn = null;
                try {
                    conn = DbConnections.getConnectionWithAutoCommit(true);
                    deviceIdSet.addAll(ProcessorProvider
                            .createAccessListDao(conn).getForbiddenDeviceIds(appID));
                }
                catch (SQLException e) {
                    throw new DbProcessorException(
                            UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
                }
                finally {
                    JdbcCloser.closeConnection(conn);
                }

                deviceIdSet.add("");
                log.debug("db deviceId forbid Set:" + deviceIdSet);

                // The set is copied to an array for the store's variadic add call.
                String[] deviceIds = new String[deviceIdSet.size()];
                deviceIds = deviceIdSet.toArray(deviceIds);
                challengeStore.sadd(key, deviceIds);
            }
            return deviceIdSet;
        } catch (Exception e) {
            // Logged here and rethrown unchanged; SneakyThrows lets checked exceptions pass
            // without a throws clause.
            log.error("get deviceIds error",e);
            throw e;
        }
    }
    
    @SneakyThrows
    private Set<String> loadVendorAllowSet(String appID) {
    	ChallengeStore challengeStore = GuiceUtil.getProcessorInjector()
    			.getInstance(UAFChallengeStoreServiceProvider.class).get();
    	try {
    		// Per-appID key; on a miss the allowed vendor names are loaded from the database.
    		String key = "uaf.cache.vendor.allow."+appID;
    		Set<String> vendorSet = challengeStore.smembers(key);
    		if (vendorSet.isEmpty()) {
    			vendorSet = new HashSet<>();
    			Connection conn = null;
    			try {
    				conn = DbConnections.getConnectionWithAutoCommit(true);
    				vendorSet.addAll(ProcessorProvider
    						.createAccessListDao(conn).getVendorNames(appID));
    			}
    			catch (SQLException e) {
    				throw new DbProcessorException(
    						UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
    			}
    			finally {
    				JdbcCloser.closeConnection(conn);
    			}
    			
    			// The marker keeps the cached set non-empty; validateDevice's size-above-1 check
    			// skips it.
    			vendorSet.add("");
    			log.debug("db vendorSet:" + vendorSet);
    			
    			String[] vendorNames = new String[vendorSet.size()];
    			vendorNames = vendorSet.toArray(vendorNames);
    			challengeStore.sadd(key, vendorNames);
    		}
    		return vendorSet;
    	} catch (Exception e) {
    		log.error("get vendor error",e);
    		throw e;
    	}
    }

    @SneakyThrows
    private Set<String> loadEquipmentForbidSet(String appID) {
    	ChallengeStore challengeStore = GuiceUtil.getProcessorInjector()
    			.getInstance(UAFChallengeStoreServiceProvider.class).get();
    	try {
    		// Per-appID key for forbidden equipment models, handled the same way as the vendor
    		// set.
    		String key = "uaf.cache.equipment.forbid."+appID;
    		Set<String> equipmentSet = challengeStore.smembers(key);
    		if (equipmentSet.isEmpty()) {
    			equipmentSet = new HashSet<>();
    			Connection conn = null;
    			try {
    				conn = DbConnections.getConnectionWithAutoCommit(true);
    				equipmentSet.addAll(ProcessorProvider
    						.createAccessListDao(conn).getForbiddenEquipmentModels(appID));
    			}
    			catch (SQLException e) {
    				throw new DbProcessorException(
    						UAFErrorCode.DB_DATABASE_CONNECTION_ERROR, e);
    			}
    			finally {
    				JdbcCloser.closeConnection(conn);
    			}
    			
    			// Same marker as in the vendor set, so an appID with no forbidden models is cached
    			// and not looked up again.
    			equipmentSet.add("");
    			log.debug("db equipmentSet:" + equipmentSet);
    			
    			String[] equipmentModels = new String[equipmentSet.size()];
    			equipmentModels = equipmentSet.toArray(equipmentModels);
    			challengeStore.sadd(key, equipmentModels);
    		}
    		return equipmentSet;
    	} catch (Exception e) {
    		log.error("get equipment error",e);
    		throw e;
    	}
    }

    /**
     * Holds the values buildErrorInfo derives. Fields left unset stay at 0 or null.
     */
    protected static class ErrorInfo {
        int statusCode;
        String description;
        String additionUvi;
    }
}
