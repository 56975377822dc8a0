/*
 * Collects an authenticator's registration response: key registration data, signature, attestation
 * certificates and type, key handle, and the p10Bytes and devieceCert arrays. All fields are
 * transient and package-private, so Gson leaves them out, and classes in this package can set them
 * directly as well as through the setters.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;

import java.security.cert.Certificate;
import java.util.List;

public class ASMRegResponse {

    /**
     * Every field starts null and stays null until its setter runs, so readers must handle null,
     * for example when no attestation certificates were set.
     */
    transient KeyRegistrationData krd  = null;
    transient byte[] signature         = null;
    transient List<Certificate> attestationCerts = null;
    transient byte[] keyHandle         = null;
    transient Constants.AttestationType attestationType = null;
    transient byte[] p10Bytes = null;
    transient byte[] devieceCert = null;
    /**
    *@return the signature
    */
    public byte[] getSignature() {
        return signature;
    }
    /**
    * @param signature the signature to set
    */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
    /**
     * @return the attestationCerts
     */
    public List<Certificate> getAttestationCerts() {
        // Returns the stored list itself, and the byte-array getters likewise return the stored
        // arrays, so a caller that changes the result changes this object.
        return attestationCerts;
    }
    /**
     * @param attestationCerts the attestationCerts to set
     */
    public void setAttestationCerts(List<Certificate> attestationCerts) {
        this.attestationCerts = attestationCerts;
    }
    /**
    * @return the keyHandle
    */
    public byte[] getKeyHandle() {
        return keyHandle;
    }
    /**
    * @param keyHandle the keyHandle to set
    */
    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }
    public KeyRegistrationData getKRD() {
        return this.krd;
    }
    public void setKRD(KeyRegistrationData krd) {
        this.krd = krd;
    }
    public Constants.AttestationType getAttestationType() {
        return attestationType;
    }
    public void setAttestationType(Constants.AttestationType attestationType) {
        this.attestationType = attestationType;
    }
    public byte[] getP10Bytes() {
        return p10Bytes;
    }
    public void setP10Bytes(byte[] p10Bytes) {
        this.p10Bytes = p10Bytes;
    }
    public byte[] getDevieceCert() {
        return devieceCert;
    }
    public void setDevieceCert(byte[] devieceCert) {
        this.devieceCert = devieceCert;
    }
}
