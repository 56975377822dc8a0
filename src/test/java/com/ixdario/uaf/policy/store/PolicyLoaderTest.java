/*
 * Checks PolicyProvider.findPolicy with a null trans type, for one tenant whose policies 0/01,
 * 00/02 and 00/01 all accept the same metadata row.
 */
package com.ixdario.uaf.policy.store;

import static org.junit.Assert.assertEquals;

import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.uaf.policy.PolicyProvider;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

public class PolicyLoaderTest {

    /** Without a trans type, a policy of the named auth type is found, the highest trans type of it. */
    @Test
    public void aPolicyLookupWithoutVersionKeepsToTheNameAndTakesTheHighestVersion() throws Exception {
        PolicyProvider policies = ProcessorInjector.start(ArrayUtils.addAll(ArrayUtils.addAll(
                UafFixture.policy("t1", "0", "01", UafFixture.METADATA_ID),
                UafFixture.policy("t1", "00", "02", UafFixture.METADATA_ID)), ArrayUtils.addAll(
                UafFixture.policy("t1", "00", "01", UafFixture.METADATA_ID),
                UafFixture.metadata(UafFixture.METADATA_ID, UafFixture.AAID, UafFixture.SPEC))))
                .getInstance(PolicyProvider.class);

        // Auth type 0 must not match the 00 policies: the whole name is compared, not a prefix.
        assertEquals("POLICY_t1_0_01", policies.findPolicy("0", "t1", null).getPolicyName());
        // Of 00/01 and 00/02, the higher trans type 02 is chosen.
        assertEquals("POLICY_t1_00_02", policies.findPolicy("00", "t1", null).getPolicyName());
    }
}
