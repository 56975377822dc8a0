/*
 * Checks an application ID against an expected value fixed at construction. When the server
 * configuration enables placeholders for the key, the ID is first rewritten to placeholder form. A
 * mismatch or a null ID throws a ValidationException with the app ID error code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.server.ServerConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppIdValidator implements Validator<String> {
    private static final Logger logger =
            LogManager.getLogger(AppIdValidator.class);

    /**
     * The possibly rewritten ID must equal this value exactly; OperationHeaderValidator passes the
     * configured application ID here.
     */
    private String headerAppId;
    private String appIdKey;

    public AppIdValidator(String headerAppId, String appIdKey) {
        this.headerAppId = headerAppId;
        this.appIdKey = appIdKey;
    }

    @Override
    public void validate(String appID) throws UAFProtocolException {
        // Keeps the received value for the debug log, because the rewrite reassigns appID.
        final String paramappID=appID;

        // Fetched from the Guice injector on every call rather than held in a field.
        ServerConfig serverConfig = GuiceUtil.getProcessorInjector()
                .getInstance(ServerConfig.class);
        //替换appid占位符部分
        if(serverConfig.hasAppIdPlaceholder(appIdKey) && StringUtils.countMatches(appID, "/") >= 2){
            // When placeholders are on for appIdKey, the segment before the last "/" is replaced,
            // so "x/y/z" becomes "x/{APPID}/z". A value with fewer than two "/" is compared as it is.
            int index=appID.lastIndexOf("/");
            //获取最后一个/后的sharedkey
            String sharedkey=appID.substring(index);
            String partID=appID.substring(0,index);
            //去掉sharedkey前的appid段
            String partIDNoSharedkey=partID.substring(0,partID.lastIndexOf("/"));
            //用{APPID}占位符替换appid段
            appID=partIDNoSharedkey+"/"+"{APPID}"+sharedkey;
            logger.debug("paramappID:"+paramappID+",appID:"+appID);
        }


        // A null appID skips the rewrite, since countMatches counts nothing in null, and is
        // rejected here.
        if (appID == null || !headerAppId.equals(appID)) {
            logger.error("AppID[" + appID
                    + "] doesn't matches with the value present in header["
                    + headerAppId + "]");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_APPID_VALIDATION_FAILED);
        }
    }
}
