/*
 * Parses DER-encoded X.509 certificates with Bouncy Castle to extract the subject public key, the
 * signature and the signed TBS bytes, and checks SM2 signatures through SM2Utils.
 * validateRootCertificate checks a certificate against its own key. validateSecondLevelCertificate
 * passes a child certificate's parts and the root's key to SM2Utils. verifySignatureByCert turns a
 * raw r||s signature into DER before verifying. IOExceptions in the extractors and any Exception
 * in the validators are rethrown through sneakyThrow as GetCertificateException or
 * CertificateValidationException with a UAFErrorCode, so no public method declares checked
 * exceptions. The methods are static; an instance only holds a ServerConfig resolved at
 * construction.
 */
package com.ixdario.uaf.crypto;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.crypto.sm.SM2Utils;
import com.ixdario.uaf.protocol.v1.processor.exception.CertificateValidationException;
import com.ixdario.uaf.protocol.v1.processor.exception.GetCertificateException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.server.ServerConfig;
import com.ixdario.util.Convert;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class CertUtil {
    private static final Logger LOG = LogManager.getLogger(CertUtil.class);
    private ServerConfig serverConfig=null;
    /**
     * Resolves ServerConfig from GuiceUtil's processor injector, so creating an instance needs
     * that injector to be available; none of the static methods needs an instance.
     */
    public CertUtil() {
        Injector injector = GuiceUtil.getProcessorInjector();
        serverConfig = injector.getInstance(ServerConfig.class);
    }

    public static byte[] getPublicKey(byte[] certificate) {
        InputStream inputstream = new ByteArrayInputStream(certificate);
        ASN1Sequence derObj = null;
        ASN1InputStream dis = null;
        byte[] publicKey = null;

        try {
            dis = new ASN1InputStream(inputstream);
            // Only the first DER object is read; if that object is not a SEQUENCE, the cast throws
            // ClassCastException, which the IOException catch does not handle.
            derObj = (ASN1Sequence) dis.readObject();
            X509CertificateStructure cert = new X509CertificateStructure(derObj);
            byte[] tmp = cert.getSubjectPublicKeyInfo().getPublicKeyData().getEncoded();
            // The BIT STRING encoding is tag 03, length 0x42, unused-bits 00 and the 04
            // uncompressed-point prefix, followed by X and Y. Skipping those 4 bytes leaves the
            // 64-byte X||Y of a 256-bit curve key; for example, 68 encoded bytes give bytes 4..67.
            // A shorter key makes arraycopy throw an unchecked exception that this catch does not
            // handle.
            publicKey = new byte[64];
            System.arraycopy(tmp,4, publicKey,0,publicKey.length);
            
        } catch (IOException e) {
            LOG.error("Failed to obtain the Root certificate.");
            throw sneakyThrow(new GetCertificateException(UAFErrorCode.GET_CACERTIFICATE_PUBLICKEY_FAILED, e));
        } finally {
            // Runs on both the success and failure paths, so a failed parse logs with publicKey
            // still null.
            LOG.debug("Certificate PublicKey:" + com.ixdario.util.Convert.toHex(publicKey));
        }
        return publicKey;
    }

    public static byte[] getSignature(byte[] certificate) {
        InputStream inputstream = new ByteArrayInputStream(certificate);
        ASN1Sequence derObj = null;
        ASN1InputStream dis = null;
        byte[] sig = null;
        byte[] tmp = null;

        try {
            dis = new ASN1InputStream(inputstream);
            derObj = (ASN1Sequence) dis.readObject();
            X509CertificateStructure cert = new X509CertificateStructure(derObj);
            tmp = cert.getSignature().getEncoded();
            // Dropping tag 03, one length byte and the unused-bits byte leaves the DER signature
            // SEQUENCE. This assumes the short length form, meaning content under 128 bytes; for
            // example, a 73-byte encoding yields 70 bytes starting 30 44.
            sig = new byte[tmp.length-3];
            System.arraycopy(tmp, 3, sig, 0, sig.length); //去除asn.1编码
        } catch (IOException e) {
            LOG.error("Failed to obtain the Signature.");
            throw sneakyThrow(new GetCertificateException(UAFErrorCode.GET_CACERTIFICATE_SIGNATURE_FAILED, e));
        } finally {
            LOG.debug("Certificate Signature:" + com.ixdario.util.Convert.toHex(sig));
        }
        return sig;
    }

    public static byte[] getSignatureData(byte[] certificate) {
        InputStream inputstream = new ByteArrayInputStream(certificate);
        ASN1Sequence derObj = null;
        ASN1InputStream dis = null;
        byte[] signatureData = null;

        try {
            dis = new ASN1InputStream(inputstream);
            derObj = (ASN1Sequence) dis.readObject();
            X509CertificateStructure cert = new X509CertificateStructure(derObj);
            TBSCertificateStructure tbsCertStruct = cert.getTBSCertificate();
            // The encoded TBSCertificate is exactly the byte range the issuer signed, which is why
            // it is used as the data to verify.
            signatureData = tbsCertStruct.getEncoded();
        } catch (IOException e) {
            LOG.error("Failed to obtain the SignatureData.");
            throw sneakyThrow(new GetCertificateException(UAFErrorCode.GET_CACERTIFICATE_SIGNATUREDATA_FAILED, e));
        } finally {
            LOG.debug("Certificate SignatureData:" + com.ixdario.util.Convert.toHex(signatureData));
        }
        return signatureData;
    }

    public static boolean validateRootCertificate(byte[] certificate) {
        byte[] publicKey = null;
        byte[] signatureData = null;
        byte[] signature = null;
        boolean isValidated = false;
        LOG.debug("ValidateRootCertificate");

        try {
            // This is a self-signed check: the result is true only when SM2Utils accepts the
            // certificate's signature under the certificate's own public key.
            publicKey = getPublicKey(certificate);
            signatureData = getSignatureData(certificate);
            signature = getSignature(certificate);

            if ((publicKey != null) && (signatureData != null) && (signature != null)) {
                isValidated = SM2Utils.verifySign(publicKey, signatureData, signature);
            } else {
                throw new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED);
            }
        } catch (Exception e) {
            LOG.error("Failed to validate certificate - ", e);
            throw sneakyThrow(new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED, e));
        } finally {
            LOG.debug("ValidateRootCertificate " + (isValidated ? "success" : "failed"));
        }
        return isValidated;
    }
    
    /**
     * Nothing here checks the root certificate itself; only its public key is used, so a caller
     * that needs a validated chain must run validateRootCertificate on the root separately.
     */
    public static boolean validateSecondLevelCertificate(byte[] secondLevelCertificate, byte[] rootCert) {
        byte[] rootPublicKey = null;
        byte[] secondLevelPublicKey = null;
        byte[] secondLevelSignatureData = null;
        byte[] secondLevelSignature = null;

        boolean isValidated = false;
        LOG.debug("validateSecondLevelCertCertificate");

        try {
            LOG.debug("RootCertificate：" + com.ixdario.util.Convert.toHex(rootCert));
            rootPublicKey = getPublicKey(rootCert);
            LOG.debug("RootCertificate PublicKey : " + com.ixdario.util.Convert.toHex(rootPublicKey));

            LOG.debug("SecondLevelCertificate : " + com.ixdario.util.Convert.toHex(secondLevelCertificate));
            secondLevelPublicKey = getPublicKey(secondLevelCertificate);
            LOG.debug("SecondLevelCertificate PublicKey : " + com.ixdario.util.Convert.toHex(secondLevelPublicKey));

            secondLevelSignatureData = getSignatureData(secondLevelCertificate);
            LOG.debug("SecondLevelCertificate SignatureData : " + com.ixdario.util.Convert.toHex(secondLevelSignatureData));

            secondLevelSignature = getSignature(secondLevelCertificate);
            LOG.debug("SecondLevelCertificate Signature : " + com.ixdario.util.Convert.toHex(secondLevelSignature));

            // Both the child's and the root's public keys go to SM2Utils, together with the
            // child's TBS bytes and DER signature; how each key is used is decided inside
            // SM2Utils.
            isValidated = SM2Utils.verifySecondLevelCertSign(secondLevelPublicKey, rootPublicKey, secondLevelSignatureData, secondLevelSignature);

        } catch (Exception e) {
            LOG.error("Failed to validate certificate - ", e);
            throw sneakyThrow(new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED, e));
        } finally {
            LOG.debug("ValidateSecondLevelCertificate " + (isValidated ? "success" : "failed"));
        }
        return isValidated;
    }

    /**
     * Expects the key in the same 64-byte X||Y form that getPublicKey returns, which is what the
     * other callers pass to verifySign; the signature is passed through with no DER conversion.
     */
    public static boolean verifySignature(byte[] publicKey, byte[] signedData, byte[] signature) {
        boolean isValidated = false;

        try {
            LOG.info("Into SM2 method verifySignature by publicKey");
            isValidated = SM2Utils.verifySign(publicKey, signedData, signature);
        } catch (Exception e) {
            LOG.error("Failed to validate certificate - ", e);
            throw sneakyThrow(new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED, e));
        }
        // Reached only when verification did not throw, so failures are logged at error level
        // above and never here.
        LOG.debug("Verify Signature " + (isValidated ? "success" : "failed"));

        return isValidated;
    }

    /**
     * Expects the signature as raw r||s, 32 bytes each and 64 in total, unlike verifySignature,
     * which passes its signature through unchanged.
     */
    public static boolean verifySignatureByCert(byte[] certificate, byte[] signedData, byte[] signature) {
        byte[] publicKey = null;
        boolean isValidated = false;

        try {
            LOG.debug("Into SM2 method verifySignature by certificate");
            byte[] sig = signature;
            publicKey = getPublicKey(certificate);

            byte[] sigIntegerR = null;
            byte[] sigIntegerS = null;
            String sigHexStrR = null;
            String sigHexStrS = null;

            // Converting 0x80 with the same helper as the signature bytes keeps the comparisons
            // below consistent with however byteToInt maps a byte.
            int highBit = com.ixdario.util.Convert.byteToInt((byte) 0x80);

            // When the first byte of r is 0x80 or above, the prefix is 02 21 00 so the INTEGER
            // stays positive; otherwise it is 02 20. A signature shorter than 33 bytes fails here
            // or at sig[32] and is wrapped by the catch.
            if (com.ixdario.util.Convert.byteToInt(sig[0]) >= highBit) { //0x80
                sigHexStrR = "022100" + com.ixdario.util.Convert.toHex(sig).substring(0, 64);
            } else {
                sigHexStrR = "0220" + com.ixdario.util.Convert.toHex(sig).substring(0, 64);
            }

            sigIntegerR = com.ixdario.util.Convert.toByteArray(sigHexStrR);
            if (com.ixdario.util.Convert.byteToInt(sig[32]) >= highBit) {
                // Everything after the first 64 hex characters becomes s; since the 0220 prefix
                // declares 32 bytes, the result is well formed only when sig is exactly 64 bytes
                // long.
                sigHexStrS = "022100" + com.ixdario.util.Convert.toHex(sig).substring(64, com.ixdario.util.Convert.toHex(sig).length());
            } else {
                sigHexStrS = "0220" + com.ixdario.util.Convert.toHex(sig).substring(64, com.ixdario.util.Convert.toHex(sig).length());
            }
            sigIntegerS = com.ixdario.util.Convert.toByteArray(sigHexStrS);

            byte[] first = new byte[1];
            first[0] = 0x30; 
            byte[] sigLength = new byte[1];
            // This is the sum of the two INTEGER encodings, between 68 and 70 for 32-byte r and s,
            // so it fits one short-form length byte. For example, r with its high bit set and s
            // without gives 35 + 34 = 69, written as 0x45, and a 71-byte SEQUENCE.
            sigLength[0] = (byte) (sigIntegerR.length + sigIntegerS.length);
            byte[] cert_sig_asn1 = new byte[2 + sigIntegerR.length + sigIntegerS.length];
            System.arraycopy(first, 0, cert_sig_asn1, 0, 1);
            System.arraycopy(sigLength, 0, cert_sig_asn1, 1, 1);
            System.arraycopy(sigIntegerR, 0, cert_sig_asn1, 2, sigIntegerR.length);
            System.arraycopy(sigIntegerS, 0, cert_sig_asn1, 2 + sigIntegerR.length, sigIntegerS.length);

            LOG.debug("verifySignatureByCert publicKey:" + com.ixdario.util.Convert.toHex(publicKey));
            LOG.debug("verifySignatureByCert signedData:" + com.ixdario.util.Convert.toHex(signedData));
            LOG.debug("verifySignatureByCert sig:" + com.ixdario.util.Convert.toHex(cert_sig_asn1));

            // The rebuilt DER SEQUENCE is the same form that getSignature extracts from
            // certificates before passing it to verifySign.
            isValidated = SM2Utils.verifySign(publicKey, signedData, cert_sig_asn1);
        } catch (Exception e) {
            LOG.error("Failed to validate certificate - ", e);
            throw sneakyThrow(new CertificateValidationException(UAFErrorCode.VALIDATE_CACERTIFICATE_FAILED, e));
        }
        LOG.debug("Verify Signature " + (isValidated ? "success" : "failed"));
        return isValidated;
    }
    
    public static void main(String[] args){
        // Runs the root check on an embedded certificate; the returned boolean is discarded, so
        // only a thrown exception or the debug log shows the outcome.
        validateRootCertificate(Convert.fromBase64("MIIBvTCCAVqgAwIBAgIBATAUBggqgRzPVQGDdQYIKoEcz1UBg3UwQTELMAkGA1UEBhMCQ04xDzANBgNVBAoTBkxFTk9WTzEPMA0GA1UEAxMGUk9PVENBMRAwDgYDVQQHEwdCRUlKSU5HMB4XDTE3MDYwODEzMDYwOVoXDTIyMDYwNzEzMDYwOVowQTELMAkGA1UEBhMCQ04xDzANBgNVBAoTBkxFTk9WTzEPMA0GA1UEAxMGUk9PVENBMRAwDgYDVQQHEwdCRUlKSU5HMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE1mQ3OEyzflkQ4PJhlSQ2UgSxuv17ZAjs0HfyuyZmq9BA/4eB1t0m39BcBzjPGBjglA3/YnibFd460yvmWQ8ejqM5MDcwCQYDVR0TBAIwADALBgNVHQ8EBAMCA+gwHQYDVR0OBBYEFNo5o+5ea0sNMlW/75VgGJCv2AcJMBQGCCqBHM9VAYN1BggqgRzPVQGDdQNHADBEAiB0n6cyreDBrVVyZL1h1vzlTO34AeSHZpUZmyJwDsyk3QIgX2KAE14jXOF39wtOazPufiJ2gTURtEQa32w+VdSn4z8\\u003d"));
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
