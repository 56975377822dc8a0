/*
 * Checks PolicyEvaluator.verifyRegistration against authenticator specs and policies parsed with
 * the schema Gson. Each test maps AAIDs to specs built by spec and parses a Policy from JSON. It
 * then passes registration assertions built by assertion and checks which ones the evaluator
 * returns, or that it throws.
 */
package com.ixdario.uaf.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
import com.ixdario.uaf.protocol.v1.schema.Policy;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PolicyEvaluatorTest {

    /**
     * One shared UAFSchemaBuilder Gson, so the spec and policy JSON here is read with the same
     * configuration as the schema classes.
     */
    private static final Gson GSON = UAFSchemaBuilder.getGson();

    /** Spec and policy read from JSON as the spec store and the policy store do. */
    @Test
    public void registrationKeepsTheAcceptedAaidAndRefusesOneThePolicyDoesNotAccept() {
        Map<String, AuthenticatorSpec> specs = new HashMap<>();
        specs.put("004A#0001", spec("004A#0001"));
        specs.put("004A#0002", spec("004A#0002"));
        // The accepted list holds one set with AAID 004A#0001 only. 004A#0002 has a spec but
        // appears in no accepted set, so its refusal comes from the policy and not from a missing
        // spec.
        Policy policy = GSON.fromJson("{\"accepted\":[[{\"aaid\":[\"004A#0001\"]}]]}", Policy.class);

        RegistrationAssertion accepted = assertion("004A#0001");
        // The inputs are resizable ArrayList copies, unlike the fixed-size lists Arrays.asList
        // returns. With one accepted and one refused assertion, the result keeps only the accepted
        // one, and it is the same instance.
        List<RegistrationAssertion> result = PolicyEvaluator.verifyRegistration(
                new ArrayList<>(Arrays.asList(accepted, assertion("004A#0002"))), specs, policy);
        assertEquals(1, result.size());
        assertSame(accepted, result.get(0));

        // With no acceptable assertion left, the whole call fails. The catch takes Exception, so
        // the AssertionError from fail passes through it. Comparing getClass also rejects a
        // subclass of PolicyVerificationException.
        try {
            PolicyEvaluator.verifyRegistration(new ArrayList<>(Arrays.asList(assertion("004A#0002"))), specs, policy);
            fail("an assertion of an AAID the policy does not accept passed");
        } catch (Exception e) {
            assertEquals(PolicyVerificationException.class, e.getClass());
            assertEquals(UAFErrorCode.SYS_POLICY_VERIFICATION_FAILED,
                    ((PolicyVerificationException) e).getErrorCode());
        }
    }

    /** Metadata of two alternative methods (fingerprint or passcode) meets a policy asking for one of them. */
    @Test
    public void aPolicyMethodMatchesOneOfTheAlternativeMethodsOfTheMetadata() {
        Map<String, AuthenticatorSpec> specs = new HashMap<>();
        // The spec lists two alternatives, each a one-entry list. The policy's only accepted set
        // asks for userVerification 2, which the first alternative carries.
        specs.put("004A#0001", spec("004A#0001", "[[{\"userVerification\":2}],[{\"userVerification\":4}]]"));
        Policy policy = GSON.fromJson("{\"accepted\":[[{\"userVerification\":2}]]}", Policy.class);

        RegistrationAssertion assertion = assertion("004A#0001");
        assertEquals(Arrays.asList(assertion),
                PolicyEvaluator.verifyRegistration(new ArrayList<>(Arrays.asList(assertion)), specs, policy));
    }

    /**
     * Spec with JSON null for userVerificationDetails, for cases that turn on the AAID alone.
     */
    private static AuthenticatorSpec spec(String aaid) {
        return spec(aaid, "null");
    }

    private static AuthenticatorSpec spec(String aaid, String userVerificationDetails) {
        // The details text is spliced in unquoted, so it must be valid JSON or the literal null.
        // The AAID is not part of the JSON and is set afterwards through AAID.parse.
        AuthenticatorSpec spec = GSON.fromJson("{\"authenticationAlgorithm\":1,\"publicKeyAlgAndEncoding\":256,"
                + "\"assertionScheme\":\"UAFV1TLV\",\"authenticatorVersion\":1,\"attestationTypes\":[15880],"
                + "\"userVerificationDetails\":" + userVerificationDetails + "}", AuthenticatorSpec.class);
        spec.setAAID(new AAID().parse(aaid));
        return spec;
    }

    /**
     * The KRD carries sign algorithm 1, key format 256, version 1 and scheme UAFV1TLV, the same
     * values spec writes into the metadata. A case therefore turns on the AAID or on the
     * verification details.
     */
    private static RegistrationAssertion assertion(String aaid) {
        KeyRegistrationData krd = new KeyRegistrationData();
        krd.setAAID(aaid);
        krd.setAuthenticatorVersion((short) 1);
        krd.setSignAlgorithm(1);
        krd.setKeyFormat(256);
        krd.setKeyID(new byte[] {1, 2, 3});
        ASMRegResponse response = new ASMRegResponse();
        response.setKRD(krd);
        response.setAttestationType(Constants.AttestationType.ATTESTATION_BASIC_SURROGATE);
        RegistrationAssertion assertion = new RegistrationAssertion().withKeyRegistrationDataScheme("UAFV1TLV");
        assertion.setAuthenticatorResponse(response);
        return assertion;
    }
}
