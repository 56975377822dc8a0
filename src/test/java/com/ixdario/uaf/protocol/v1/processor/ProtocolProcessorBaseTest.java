/*
 * Exercises ProtocolProcessorBase against a server started once with tenant config rows. Tenant t1
 * has a plain application ID, and t3 has one with an {APPID} placeholder. The facet tests store a
 * per-tenant facet map in the challenge store and call loadFacetIds for the tenant. Only then do
 * they build validators from getServerConfig, so loadFacetIds must run before a validator is made.
 * The last test passes one challenge to checkReplayAttack twice.
 */
package com.ixdario.uaf.protocol.v1.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.inject.Injector;
import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.uaf.common.UAFException;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.protocol.v1.processor.exception.PossibleReplayAttackException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.FinalChallengeParams;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.protocol.v1.validation.AppIdValidator;
import com.ixdario.uaf.protocol.v1.validation.FinalChallengeException;
import com.ixdario.uaf.protocol.v1.validation.FinalChallengeValidator;
import com.ixdario.uaf.protocol.v1.validation.ValidationException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProtocolProcessorBaseTest {

    /**
     * Shared by all tests; startServer fills it once per class.
     */
    private static Injector injector;

    @BeforeClass
    public static void startServer() throws Exception {
        injector = ProcessorInjector.start("INSERT INTO t_tenant_config (tenant_id, config_ename, config_value) "
                + "VALUES ('t1', 'uaf.application.id', 'https://t1.example/facets'), "
                + "('t3', 'uaf.application.id', 'https://t3.example/{APPID}/facets')");
    }

    /** Tenant t1's facets come from the cached tenant map, as loadFacetIds reads them before the check. */
    @Test
    public void finalChallengeRefusesAWrongAppIdAndAFacetOfAnotherTenant() throws Exception {
        // The facet map is one string of tenant=facets entries, with a tenant's facets separated
        // by semicolons. t1 lists a web origin and an Android APK key hash.
        injector.getInstance(UAFChallengeStoreServiceProvider.class).get().putString("uaf.facet.id",
                "{t1=https://t1.example;android:apk-key-hash:t1key, t2=https://t2.example}");
        ProtocolProcessorBase processor = injector.getInstance(ProtocolProcessorBase.class);
        processor.loadFacetIds("t1");
        FinalChallengeValidator validator = new FinalChallengeValidator(processor.getServerConfig(), "t1");
        // a request of tenant t2 on another thread meanwhile
        Thread other = new Thread(() -> injector.getInstance(ProtocolProcessorBase.class).loadFacetIds("t2"));
        // join makes the t2 load finish before the t1 validator is used. The checks below thus
        // show that a later load for another tenant leaves the facets seen by the t1 validator
        // unchanged.
        other.start();
        other.join();

        validator.validate(fcp("https://t1.example/facets", "android:apk-key-hash:t1key"));
        // t2's application ID fails the application check even with a valid t1 facet. t1's
        // application ID with t2's origin fails the facet check instead; each case has its own
        // error code.
        assertRefused(validator, fcp("https://t2.example/facets", "https://t1.example"),
                UAFErrorCode.PROTOCOL_APPID_VALIDATION_FAILED);
        assertRefused(validator, fcp("https://t1.example/facets", "https://t2.example"),
                UAFErrorCode.PROTOCOL_FACETID_VALIDATION_FAILED);
    }

    /** Tenant t3's application id has the {APPID} placeholder: "https://t3.example/app1/facets" stands for it. */
    @Test
    public void aMissingOrSlashPoorAppIdIsRefusedWhereTheAppIdHasAPlaceholder() throws Exception {
        injector.getInstance(UAFChallengeStoreServiceProvider.class).get().putString("uaf.facet.id",
                "{t3=https://t3.example;android:apk-key-hash:t3key}");
        ProtocolProcessorBase processor = injector.getInstance(ProtocolProcessorBase.class);
        processor.loadFacetIds("t3");
        FinalChallengeValidator validator = new FinalChallengeValidator(processor.getServerConfig(), "t3");
        // Built from the raw t3 application ID, placeholder included, so both validators judge the
        // same inputs.
        AppIdValidator appIdValidator = new AppIdValidator(processor.getServerConfig().getApplicationId("t3"), "t3");

        validator.validate(fcp("https://t3.example/app1/facets", "android:apk-key-hash:t3key"));
        appIdValidator.validate("https://t3.example/app1/facets");
        // A missing ID and a bare value without scheme and path are refused by both validators
        // with the application ID code. fail throws an AssertionError, which the
        // ValidationException catch does not take.
        for (String appId : new String[] {null, "app1"}) {
            assertRefused(validator, fcp(appId, "android:apk-key-hash:t3key"), UAFErrorCode.PROTOCOL_APPID_VALIDATION_FAILED);
            try {
                appIdValidator.validate(appId);
                fail("header appID " + appId + " passed");
            } catch (ValidationException e) {
                assertEquals(UAFErrorCode.PROTOCOL_APPID_VALIDATION_FAILED, e.getErrorCode());
            }
        }
    }

    @Test
    public void aChallengeSeenTwiceIsRefusedAsReplay() {
        ProtocolProcessorBase processor = injector.getInstance(ProtocolProcessorBase.class);
        ServerData serverData = new ServerData().withChallenge(new byte[] {7, 7, 7, 7})
                .withTimestamp(System.currentTimeMillis()).withUserName("alice");

        // The first call records the challenge. The second, on a processor looked up from the
        // injector again, must throw exactly the asserted exception class with
        // SYS_POSSIBLE_ATTACK.
        processor.checkReplayAttack(serverData);
        try {
            injector.getInstance(ProtocolProcessorBase.class).checkReplayAttack(serverData);
            fail("a challenge seen twice was accepted");
        } catch (Exception e) {
            assertEquals(PossibleReplayAttackException.class, e.getClass());
            assertEquals(UAFErrorCode.SYS_POSSIBLE_ATTACK, ((UAFException) e).getErrorCode());
        }
    }

    private static FinalChallengeParams fcp(String appId, String facetId) {
        return new FinalChallengeParams().withApplicationID(appId).withFacetID(facetId);
    }

    /**
     * Only FinalChallengeException is caught, so any other exception from validate fails the test,
     * as does a pass that reaches fail.
     */
    private static void assertRefused(FinalChallengeValidator validator, FinalChallengeParams fcp, UAFErrorCode code)
            throws Exception {
        try {
            validator.validate(fcp);
            fail("final challenge params " + fcp.getApplicationID() + " / " + fcp.getFacetID() + " passed");
        } catch (FinalChallengeException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
