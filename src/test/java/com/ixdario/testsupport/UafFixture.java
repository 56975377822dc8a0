package com.ixdario.testsupport;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;

/**
 * The rows a tenant needs for the UAF jobs: the tenant, its application id, one ACTIVE metadata row
 * (surrogate basic attestation, no attestationRootCertificates), and a policy per auth/trans type
 * accepting it. The tenant's trusted facets go into the challenge store key `uaf.facet.id`, the
 * cached result of the vendor auth_code check, once the server has started.
 */
public class UafFixture {
    public static final String AAID = "004A#0001";
    public static final String METADATA_ID = "m1";
    public static final String FACET = "android:apk-key-hash:test-key";
    /** P-256 ECDSA raw signatures, raw X9.62 keys, surrogate basic attestation, text/plain display. */
    public static final String SPEC = spec("\"tcDisplayContentType\":\"text/plain\"");

    /** A metadata JSON of the test authenticator with extra members (e.g. another display type). */
    public static String spec(String extraMembers) {
        return "{\"authenticationAlgorithm\":1,\"publicKeyAlgAndEncoding\":256,\"assertionScheme\":\"UAFV1TLV\","
                + "\"authenticatorVersion\":1,\"attestationTypes\":[15880],\"tcDisplay\":1," + extraMembers + "}";
    }

    public static String appId(String tenant) {
        return "https://" + tenant + ".example/facets";
    }

    /** Tenant rows with metadata {@link #METADATA_ID} ({@link #AAID}) and a policy per given auth type. */
    public static String[] tenant(String tenant, String transType, String... authTypes) {
        String[] sql = new String[3 + 2 * authTypes.length];
        sql[0] = "INSERT INTO t_tenant VALUES ('" + tenant + "')";
        sql[1] = "INSERT INTO t_tenant_config VALUES ('" + tenant + "','uaf.application.id','" + appId(tenant) + "')";
        sql[2] = metadata(METADATA_ID, AAID, SPEC);
        for (int i = 0; i < authTypes.length; i++) {
            String[] policy = policy(tenant, authTypes[i], transType, METADATA_ID);
            sql[3 + 2 * i] = policy[0];
            sql[4 + 2 * i] = policy[1];
        }
        return sql;
    }

    public static String metadata(String metadataId, String aaid, String spec) {
        return "INSERT INTO t_auth_metadata VALUES ('" + metadataId + "','" + aaid + "','Test authenticator " + aaid
                + "','1','" + spec + "',1,NULL)";
    }

    /** Policy POLICY_<tenant>_<authType>_<transType> accepting the given metadata. */
    public static String[] policy(String tenant, String authType, String transType, String metadataId) {
        String plId = "p-" + tenant + "-" + authType + "-" + transType;
        return new String[] {
                "INSERT INTO t_policy VALUES ('" + plId + "','" + tenant + "','" + authType + "','" + transType + "')",
                "INSERT INTO t_policy_auth VALUES ('" + plId + "','" + metadataId + "')" };
    }

    /** The facet map of these tenants (app id and {@link #FACET} each), as the facet check caches it. */
    public static void trustFacets(String... tenants) throws Exception {
        StringBuilder map = new StringBuilder("{");
        for (String tenant : tenants) {
            map.append(map.length() > 1 ? ", " : "").append(tenant).append('=').append(appId(tenant)).append(';')
                    .append(FACET);
        }
        GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get()
                .putString("uaf.facet.id", map.append('}').toString());
    }
}
