/*
 * Checks that CertUtil.validateRootCertificate accepts the embedded SM2 root certificate and
 * rejects it once a single bit of its signature is flipped.
 */
package com.ixdario.uaf.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdario.util.Convert;

import org.junit.Test;

public class CertUtilTest {
    // the SM2 root certificate that CertUtil.main checks
    private static final String ROOT = "MIIBvTCCAVqgAwIBAgIBATAUBggqgRzPVQGDdQYIKoEcz1UBg3UwQTELMAkGA1UEBhMCQ04xDzANBgNV"
            + "BAoTBkxFTk9WTzEPMA0GA1UEAxMGUk9PVENBMRAwDgYDVQQHEwdCRUlKSU5HMB4XDTE3MDYwODEzMDYw"
            + "OVoXDTIyMDYwNzEzMDYwOVowQTELMAkGA1UEBhMCQ04xDzANBgNVBAoTBkxFTk9WTzEPMA0GA1UEAxMG"
            + "Uk9PVENBMRAwDgYDVQQHEwdCRUlKSU5HMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE1mQ3OEyzflkQ"
            + "4PJhlSQ2UgSxuv17ZAjs0HfyuyZmq9BA/4eB1t0m39BcBzjPGBjglA3/YnibFd460yvmWQ8ejqM5MDcw"
            + "CQYDVR0TBAIwADALBgNVHQ8EBAMCA+gwHQYDVR0OBBYEFNo5o+5ea0sNMlW/75VgGJCv2AcJMBQGCCqB"
            + "HM9VAYN1BggqgRzPVQGDdQNHADBEAiB0n6cyreDBrVVyZL1h1vzlTO34AeSHZpUZmyJwDsyk3QIgX2KA"
            + "E14jXOF39wtOazPufiJ2gTURtEQa32w+VdSn4z8=";

    @Test
    public void embeddedSm2RootCertificateValidatesThroughSm2Utils() {
        // The decoded array is changed below, so the same certificate is checked first intact and
        // then with one bit flipped.
        byte[] root = Convert.fromBase64(ROOT);
        assertTrue(CertUtil.validateRootCertificate(root));
        // Flipping one bit changes no length, so the certificate still parses and only the
        // signature check can reject it.
        root[root.length - 10] ^= 1; // inside the signature
        assertFalse(CertUtil.validateRootCertificate(root));
    }
}
