/*
 * Stand-in for the outside certificate service plugin (a CA front end), which no package registry
 * serves. It issues X.509 certificates itself with bcprov's ASN.1 classes, signed by an EC P-256 CA
 * key generated when the class loads (so certificates issued before a restart chain to a key that
 * is gone); SM2 signatures are checked with the server's com.ixdario.uaf.crypto.sm.SM2Utils.
 */
package com.ixdario.uas.plugin.cert;

import com.ixdario.uaf.crypto.sm.SM2Utils;
import com.ixdario.uas.plugin.authservice.exception.InvalidConfigException;
import com.ixdario.uas.plugin.caservice.CertServicePlugin;
import com.ixdario.uas.plugin.caservice.bean.CertBean;
import com.ixdario.uas.plugin.caservice.bean.P10Bean;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.provider.ServiceProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * createCert checks the PKCS#10 signature (proof of possession) and issues a certificate for its
 * subject and public key (certId = serial in hex, certText = PEM). revokeCert records the serial
 * in the ServiceProvider's store; verifySignature checks a PKCS#7 SignedData with embedded content:
 * signer certificate present and not revoked, messageDigest attribute, signature.
 * Config: "ca.subject" (X.500 name of the issuer), "cert.validity.days" (default 365).
 */
public class DefaultCertService implements CertServicePlugin {

    private static final String SM2_CURVE = "1.2.156.10197.1.301";

    private static final String SM3 = "1.2.156.10197.1.401";

    private static final String SM2_WITH_SM3 = "1.2.156.10197.1.501";

    private static final String RSA = "1.2.840.113549.1.1.1";

    private static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    /** Revocation records are kept ten years (the store takes an expiry in seconds). */
    private static final int REVOCATION_TTL_SECONDS = 10 * 365 * 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final KeyPair CA_KEY = newCaKey();

    private ServiceProvider provider;

    private X500Name caSubject = new X500Name("CN=UAS Stand-in CA");

    private int validityDays = 365;

    @Override
    public void setServiceProvider(ServiceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void setAllConfig(Map<String, String> allConfig) {
        Map<String, String> config = allConfig == null ? new HashMap<String, String>() : allConfig;
        try {
            if (config.get("ca.subject") != null) {
                caSubject = new X500Name(config.get("ca.subject"));
            }
            if (config.get("cert.validity.days") != null) {
                validityDays = Integer.parseInt(config.get("cert.validity.days").trim());
            }
        } catch (RuntimeException e) {
            throw new InvalidConfigException("certificate service: " + e.getMessage());
        }
        if (validityDays <= 0) {
            throw new InvalidConfigException("certificate service: cert.validity.days must be positive");
        }
    }

    @Override
    public CertBean createCert(P10Bean p10Bean) {
        if (p10Bean == null || p10Bean.getP10() == null) {
            throw new PluginException("certificate service: no PKCS#10 request");
        }
        try {
            CertificationRequest csr = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(p10Bean.getP10()));
            CertificationRequestInfo info = csr.getCertificationRequestInfo();
            if (!verify(info.getSubjectPublicKeyInfo(), null, csr.getSignatureAlgorithm().getAlgorithm().getId(),
                    info.getEncoded(ASN1Encoding.DER), csr.getSignature().getBytes())) {
                throw new PluginException("certificate service: the PKCS#10 signature does not verify");
            }
            BigInteger serial = new BigInteger(63, RANDOM).add(BigInteger.ONE);
            long now = System.currentTimeMillis();
            AlgorithmIdentifier signAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
            generator.setSerialNumber(new ASN1Integer(serial));
            generator.setSignature(signAlg);
            generator.setIssuer(caSubject);
            generator.setStartDate(new Time(new Date(now - 60 * 1000L)));
            generator.setEndDate(new Time(new Date(now + validityDays * 24L * 3600 * 1000)));
            generator.setSubject(info.getSubject());
            generator.setSubjectPublicKeyInfo(info.getSubjectPublicKeyInfo());
            TBSCertificate tbs = generator.generateTBSCertificate();

            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(CA_KEY.getPrivate());
            signer.update(tbs.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(tbs);
            certificate.add(signAlg);
            certificate.add(new DERBitString(signer.sign()));
            byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);

            CertBean certBean = new CertBean();
            certBean.setCertId(serial.toString(16));
            certBean.setCertText("-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n");
            return certBean;
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException("certificate service: cannot issue a certificate: " + e);
        }
    }

    @Override
    public void revokeCert(CertBean certBean) {
        String serial = certBean == null ? null : certBean.getCertId();
        if (certBean != null && certBean.getCertText() != null) {
            try {
                String base64 = certBean.getCertText().replaceAll("-----[A-Z ]+-----", "");
                serial = Certificate.getInstance(ASN1Primitive.fromByteArray(Base64.getMimeDecoder().decode(base64)))
                        .getSerialNumber().getValue().toString(16);
            } catch (Exception e) {
                throw new PluginException("certificate service: unreadable certificate: " + e);
            }
        }
        if (serial == null) {
            throw new PluginException("certificate service: no certificate to revoke");
        }
        store().setRedisValue(revokedKey(serial), REVOCATION_TTL_SECONDS, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public boolean verifySignature(byte[] p7) {
        try {
            SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7)).getContent());
            ASN1Encodable content = signedData.getContentInfo().getContent();
            ASN1Set signerInfos = signedData.getSignerInfos();
            if (!(content instanceof ASN1OctetString) || signedData.getCertificates() == null || signerInfos.size() == 0) {
                return false;
            }
            byte[] data = ((ASN1OctetString) content).getOctets();
            for (int i = 0; i < signerInfos.size(); i++) {
                SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));
                BigInteger serial = signerInfo.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue();
                Certificate cert = findCertificate(signedData.getCertificates(), serial);
                if (cert == null || store().getRedisValue(revokedKey(serial.toString(16))) != null) {
                    return false;
                }
                String digestOid = signerInfo.getDigestAlgorithm().getAlgorithm().getId();
                byte[] signed = data;
                ASN1Set attributes = signerInfo.getAuthenticatedAttributes();
                if (attributes != null) {
                    if (!Arrays.equals(messageDigest(attributes), digest(digestOid, data))) {
                        return false;
                    }
                    signed = attributes.getEncoded(ASN1Encoding.DER);
                }
                if (!verify(cert.getSubjectPublicKeyInfo(), digestOid,
                        signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId(), signed,
                        signerInfo.getEncryptedDigest().getOctets())) {
                    return false;
                }
            }
            return true;
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    private static Certificate findCertificate(ASN1Set certificates, BigInteger serial) {
        for (int i = 0; i < certificates.size(); i++) {
            Certificate cert = Certificate.getInstance(certificates.getObjectAt(i));
            if (cert.getSerialNumber().getValue().equals(serial)) {
                return cert;
            }
        }
        return null;
    }

    private static byte[] messageDigest(ASN1Set attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
            if (MESSAGE_DIGEST.equals(attribute.getAttrType().getId())) {
                return ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
            }
        }
        return null;
    }

    private static byte[] digest(String digestOid, byte[] data) throws Exception {
        if (SM3.equals(digestOid)) {
            SM3Digest sm3 = new SM3Digest();
            byte[] out = new byte[sm3.getDigestSize()];
            sm3.update(data, 0, data.length);
            sm3.doFinal(out, 0);
            return out;
        }
        return MessageDigest.getInstance(digestOid).digest(data);
    }

    /**
     * SM2 keys and SM2/SM3 algorithms go to SM2Utils; RSA and EC keys to the JDK, with the
     * signature algorithm named by signOid or, where a digest is given, by digest and key type.
     */
    private static boolean verify(SubjectPublicKeyInfo key, String digestOid, String signOid, byte[] data,
                                  byte[] signature) throws Exception {
        AlgorithmIdentifier keyAlg = key.getAlgorithm();
        String keyOid = keyAlg.getAlgorithm().getId();
        if (SM2_WITH_SM3.equals(signOid) || SM3.equals(digestOid) || SM2_CURVE.equals(keyOid)
                || SM2_CURVE.equals(String.valueOf(keyAlg.getParameters()))) {
            return SM2Utils.verifySign(key.getPublicKeyData().getBytes(), data, signature);
        }
        boolean rsa = RSA.equals(keyOid);
        PublicKey publicKey = KeyFactory.getInstance(rsa ? "RSA" : "EC")
                .generatePublic(new X509EncodedKeySpec(key.getEncoded(ASN1Encoding.DER)));
        Signature verifier = Signature.getInstance(digestOid == null ? signOid : digestName(digestOid) + (rsa ? "withRSA" : "withECDSA"));
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** "2.16.840.1.101.3.4.2.1" gives "SHA256". */
    private static String digestName(String digestOid) throws Exception {
        return MessageDigest.getInstance(digestOid).getProvider().getService("MessageDigest", digestOid)
                .getAlgorithm().replace("-", "");
    }

    private ServiceProvider store() {
        if (provider == null) {
            throw new PluginException("certificate service: no service provider set");
        }
        return provider;
    }

    private static String revokedKey(String serialHex) {
        return "uas.cert.revoked." + serialHex;
    }

    private static KeyPair newCaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the stand-in CA key", e);
        }
    }
}
