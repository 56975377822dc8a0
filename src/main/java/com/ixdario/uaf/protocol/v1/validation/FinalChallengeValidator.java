/*
 * Validates the application ID and facet ID in FinalChallengeParams against server configuration.
 * Where placeholders are enabled, the application ID is first rewritten to placeholder form. It is
 * then matched against the configured ID for appKey, or, when none is configured, against the
 * facet ID set. The facet ID must always be in that set. The first failing check throws a
 * FinalChallengeException with an app ID or facet ID error code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.FinalChallengeParams;
import com.ixdario.uaf.server.ServerConfig;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validate FinalChallengeParams.
 *
 * appID, facetID.
 */
public class FinalChallengeValidator implements Validator<FinalChallengeParams> {

    private static final Logger logger = LogManager
            .getLogger(FinalChallengeValidator.class);
    private ServerConfig serverConfig;
    protected DbConnections dbUtil = null;
    private String appKey;

    public FinalChallengeValidator(ServerConfig serverConfig, String appKey) {
        this.serverConfig = serverConfig;
        this.appKey = appKey;
    }

    @Override
    public void validate(FinalChallengeParams finalChallengeParams) throws UAFProtocolException {

        // The same set serves both the fallback app ID check and the facet ID check.
        Set facetIds = serverConfig.getFacetIds();
        boolean isValidAppIdOrFacetIdValidation = true;
        String appID = finalChallengeParams.getApplicationID();

        //替换appid占位符部分
        if(serverConfig.hasAppIdPlaceholder(appKey) && StringUtils.countMatches(appID, "/") >= 2){
            // This is the same rewrite as in AppIdValidator: "x/y/z" becomes "x/{APPID}/z". A
            // value with fewer than two "/" is checked as it is.
            int index=appID.lastIndexOf("/");
            //获取最后一个/后的sharedkey
            String sharedkey=appID.substring(index);
            String partID=appID.substring(0,index);
            //去掉sharedkey前的appid段
            String partIDNoSharedkey=partID.substring(0,partID.lastIndexOf("/"));
            //用{APPID}占位符替换appid段
            appID=partIDNoSharedkey+"/"+"{APPID}"+sharedkey;
            logger.debug("paramappID:"+finalChallengeParams.getApplicationID()+",appID:"+appID);
        }

        // A null or blank ID fails at once; a null ID also skips the rewrite above, because
        // countMatches counts nothing in null.
        if(null!=appID && !"".equals(appID.trim())){
            // A configured ID needs an exact match: with placeholders on, a configured
            // "a/{APPID}/k" accepts a received "a/b/k" after the rewrite. Only an absent or blank
            // configured ID falls back to facet set membership.
            String configuredAppId = serverConfig.getApplicationId(appKey);
            if(null!=configuredAppId&& !"".equals(configuredAppId.trim())){
                if(!(serverConfig.getApplicationId(appKey)).equals(appID)){
                    isValidAppIdOrFacetIdValidation = false;
                }
            }else if(!(facetIds.contains(appID))){
                isValidAppIdOrFacetIdValidation = false;
            }

        }else{
            isValidAppIdOrFacetIdValidation = false;
        }


        if (!isValidAppIdOrFacetIdValidation) {
            logger.error("AppID[" + serverConfig.getApplicationId(appKey)
                    + "] doesn't matches FCP AppID[" + appID + "] facetIDs["
                    + facetIds + "]");
            throw new FinalChallengeException(
                    UAFErrorCode.PROTOCOL_APPID_VALIDATION_FAILED);
        }

        String facetID = finalChallengeParams.getFacetID();

        // Reached only after the app ID passes, so an app ID failure is always reported first.
        if (facetID == null || !facetIds.contains(facetID)) {
            logger.error("FacetID[" + facetID + "] not found in the set["
                    + facetIds + "]");
            throw new FinalChallengeException(
                    UAFErrorCode.PROTOCOL_FACETID_VALIDATION_FAILED);
        }
    }
}
