/*
 * Gson fills the exposed fields from the metadata JSON by their @SerializedName keys, while the
 * unexposed identity fields are set afterwards through setters. Callers then read the spec through
 * getters. Only getAttestationTypesAsList does any work, turning integer tags into AttestationType
 * constants. Several Java names differ from their JSON keys, so search by the annotation value.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Authenticator metadata, read with Gson from t_auth_metadata.json_data. The exposed fields carry
 * the FIDO metadata key names. ID, AAID, description and specStatus come from the table columns,
 * and authType is set by the code; none of them is read from the JSON.
 */
public class AuthenticatorSpec {

    private String ID;

    private AAID aaid;

    private String description;

    private Constants.AuthenticatorSpecStatus specStatus;

    private String authType;

    /**
     * Gson only sets keys that appear, so a missing key leaves an int field at 0. The same holds
     * for keyFormat, keyProtection, matcherProtection and secureDisplay.
     */
    @SerializedName("authenticationAlgorithm")
    @Expose
    private int algorithm;

    @SerializedName("publicKeyAlgAndEncoding")
    @Expose
    private int keyFormat;

    @SerializedName("assertionScheme")
    @Expose
    private String assertionScheme;

    /**
     * Integer, unlike the int fields, so a missing key gives null, and unboxing
     * getAuthenticatorVersion into an int then throws NullPointerException.
     */
    @SerializedName("authenticatorVersion")
    @Expose
    private Integer authenticatorVersion;

    @SerializedName("attestationTypes")
    @Expose
    private List<Integer> attestationTypes;

    @SerializedName("keyProtection")
    @Expose
    private int keyProtection;

    @SerializedName("matcherProtection")
    @Expose
    private int matcherProtection;

    /**
     * Read as a 64-bit long; a missing key leaves 0.
     */
    @SerializedName("attachmentHint")
    @Expose
    private long attachmentHint;

    @SerializedName("tcDisplay")
    @Expose
    private int secureDisplay;

    @SerializedName("tcDisplayContentType")
    @Expose
    private String displayContentType;

    @SerializedName("tcDisplayPNGCharacteristics")
    @Expose
    private List<PNGCharacteristics> displayPNGCharacteristics;

    /**
     * The field and its getter both keep the spelling userVerficationMethods; callers must use it
     * as written.
     */
    @SerializedName("userVerificationDetails")
    @Expose
    private List<Set<VerificationMethodDescriptor>> userVerficationMethods;

    /**
     * Each entry is a base64 DER certificate, parsed by CertificateTypeAdapter.
     */
    @SerializedName("attestationRootCertificates")
    @Expose
    private List<Certificate> rootCertificates;

    /**
     * Added to the JSON by CachedAuthenticatorSpecStore.buildSpecJson with the decrypted root
     * certificate.
     */
    @SerializedName("attestationRootCertificatesStr")
    @Expose
    private String attestationRootCertificatesStr;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public AAID getAAID() {
        return aaid;
    }

    public void setAAID(AAID aaid) {
        this.aaid = aaid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSpecStatus(Constants.AuthenticatorSpecStatus specStatus) {
        this.specStatus = specStatus;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public int getKeyFormat() {
        return keyFormat;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public Integer getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public List<Integer> getAttestationTypes() {
        return attestationTypes;
    }

    /**
     * The attestation types as constants, in list order. An unknown tag throws
     * IllegalArgumentException from AttestationType.forValue.
     */
    public List<Constants.AttestationType> getAttestationTypesAsList() {
        // Builds a new list on every call. It is empty, not null, when the JSON had no
        // attestationTypes, and a two-tag input yields two constants in the same order.
        List<Constants.AttestationType> attestationTypesList = new ArrayList<Constants.AttestationType>();
        if (attestationTypes != null) {
            // Each Integer is unboxed, so a null element in the JSON array throws
            // NullPointerException here.
            for (int attTypeNum : attestationTypes) {
                attestationTypesList.add(Constants.AttestationType.forValue(attTypeNum));
            }
        }
        return attestationTypesList;
    }

    public int getKeyProtection() {
        return keyProtection;
    }

    public int getMatcherProtection() {
        return matcherProtection;
    }

    public long getAttachmentHint() {
        return attachmentHint;
    }

    public int getSecureDisplay() {
        return secureDisplay;
    }

    public String getDisplayContentType() {
        return displayContentType;
    }

    public List<PNGCharacteristics> getDisplayPNGCharacteristics() {
        return displayPNGCharacteristics;
    }

    public List<Set<VerificationMethodDescriptor>> getUserVerficationMethods() {
        return userVerficationMethods;
    }

    /**
     * Returns the stored list itself, or null when the JSON had no attestationRootCertificates
     * key.
     */
    public List<Certificate> getRootCertificates() {
        return rootCertificates;
    }

    /**
     * Null unless the JSON included attestationRootCertificatesStr.
     */
    public String getAttestationRootCertificatesStr() {
        return attestationRootCertificatesStr;
    }
}
