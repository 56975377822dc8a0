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
import com.ixdario.uaf.protocol.v1.validation.FinalChallengeException;
import com.ixdario.uaf.protocol.v1.validation.FinalChallengeValidator;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProtocolProcessorBaseTest {

    private static Injector injector;

    @BeforeClass
    public static void startServer() throws Exception {
        injector = ProcessorInjector.start("INSERT INTO t_tenant_config (tenant_id, config_ename, config_value) "
                + "VALUES ('t1', 'uaf.application.id', 'https://t1.example/facets')");
    }

    /** Tenant t1's facets come from the cached tenant map, as loadFacetIds reads them before the check. */
    @Test
    public void finalChallengeRefusesAWrongAppIdAndAFacetOfAnotherTenant() throws Exception {
        injector.getInstance(UAFChallengeStoreServiceProvider.class).get().putString("uaf.facet.id",
                "{t1=https://t1.example;android:apk-key-hash:t1key, t2=https://t2.example}");
        ProtocolProcessorBase processor = injector.getInstance(ProtocolProcessorBase.class);
        processor.loadFacetIds("t1");
        FinalChallengeValidator validator = new FinalChallengeValidator(processor.getServerConfig(), "t1");

        validator.validate(fcp("https://t1.example/facets", "android:apk-key-hash:t1key"));
        assertRefused(validator, fcp("https://t2.example/facets", "https://t1.example"),
                UAFErrorCode.PROTOCOL_APPID_VALIDATION_FAILED);
        assertRefused(validator, fcp("https://t1.example/facets", "https://t2.example"),
                UAFErrorCode.PROTOCOL_FACETID_VALIDATION_FAILED);
    }

    @Test
    public void aChallengeSeenTwiceIsRefusedAsReplay() {
        ProtocolProcessorBase processor = injector.getInstance(ProtocolProcessorBase.class);
        ServerData serverData = new ServerData().withChallenge(new byte[] {7, 7, 7, 7})
                .withTimestamp(System.currentTimeMillis()).withUserName("alice");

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
