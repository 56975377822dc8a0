/*
 * Carries the fields of one JSON criteria object that Gson reads and writes under the keys named
 * in each SerializedName. Scalar fields are boxed and start as null, so a key absent from the JSON
 * stays null. Setters take primitives, so once a value is set it cannot be cleared through them.
 * Several getters have an AsList variant that passes the stored raw number or strings to a
 * Constants lookup. The with-methods set a field on this same instance and return it for chaining.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MatchCriteria {

    /**
     * No list field has an initializer, so each stays null until Gson or a setter fills it; none
     * starts as an empty list.
     */
    @SerializedName("aaid")
    @Expose
    private List<AAID> aaid;

    @SerializedName("vendorID")
    @Expose
    private List<String> vendorID;

    @SerializedName("keyIDs")
    @Expose
    private List<KeyID> keyIDList;

    /**
     * Boxed Long so that null can mean the key was not sent; Gson leaves null fields out when
     * writing unless serializeNulls is enabled on the Gson instance.
     */
    @SerializedName("userVerification")
    @Expose
    private Long userVerification = null;//组合式userVerification

    @SerializedName("keyProtection")
    @Expose
    private Integer keyProtection = null;

    @SerializedName("matcherProtection")
    @Expose
    private Integer matcherProtection = null;

    @SerializedName("attachmentHint")
    @Expose
    private Long attachmentHint = null;

    @SerializedName("tcDisplay")
    @Expose
    private Integer tcDisplay = null;

    @SerializedName("authenticationAlgorithms")
    @Expose
    private List<Integer> authenticationAlgorithms;

    @SerializedName("assertionSchemes")
    @Expose
    private List<String> assertionSchemes;

    @SerializedName("attestationTypes")
    @Expose
    private List<Integer> attestationTypes;

    @SerializedName("authenticatorVersion")
    @Expose
    private Integer authenticatorVersion = null;

    @SerializedName("exts")
    @Expose
    private List<Extension> extensions;

    /**
     * Separate from attachmentHint: getAttachments and setAttachments use this list, while
     * getAttachment and setAttachment use the Long hint.
     */
    @SerializedName("attachments")
    @Expose
    private List<AuthenticatorAttachment> attachments;




    /**
     * @return the attachments
     */
    public List<AuthenticatorAttachment> getAttachments() {
        return attachments;
    }

    /**
     * @param attachments the attachments to set
     */
    public void setAttachments(List<AuthenticatorAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * @return The AAID
     */
    public List<AAID> getAAID() {
        return aaid;
    }

    /**
     * @param aaid The AAID
     */
    public void setAAID(List<AAID> aaid) {
        this.aaid = aaid;
    }

    public MatchCriteria withAAID(List<AAID> aaid) {
        this.aaid = aaid;
        return this;
    }

    /**
     * @return The vendorID
     */
    public List<String> getVendorID() {
        return vendorID;
    }

    /**
     * @param vendorID The vendorID
     */
    public void setVendorID(List<String> vendorID) {
        this.vendorID = vendorID;
    }

    /**
     * @return The keyIDList
     */
    public List<KeyID> getKeyIDList() {
        return keyIDList;
    }

    /**
     * @param keyIDList The keyIDList
     */
    public void setKeyIDList(List<KeyID> keyIDList) {
        this.keyIDList = keyIDList;
    }

    public MatchCriteria withKeyIDList(List<KeyID> keyIDList) {
        this.keyIDList = keyIDList;
        return this;
    }



    /**
     * @return The AuthenticationFactors
     */
    public Long getUserVerification() {
        return userVerification;
    }

    /**
     * @param userVerification The AuthenticationFactors
     */
    public void setUserVerification(long userVerification) {
        // The long argument is autoboxed into the Long field, and no method here accepts null, so
        // the field cannot be put back to its unset state this way.
        this.userVerification = userVerification;
    }

    /**
     * Writes the same userVerification field as setUserVerification, then returns this for
     * chaining.
     */
    public MatchCriteria withAuthenticationFactor(long userVerification) {
        this.userVerification = userVerification;
        return this;
    }

    /**
     * @return The keyprotection
     */
    public Integer getKeyProtection() {
        return keyProtection;
    }

    /**
     * @return The Key Protection as a List
     */
    public List<Constants.KeyProtection> getKeyProtectionAsList() {
        // Passes the stored Integer, which is still null if the key was absent, to
        // KeyProtection.forValue; how the value becomes list entries is decided there.
        return Constants.KeyProtection.forValue(keyProtection);
    }
    /**
     * @param keyProtection The keyprotection
     */
    public void setKeyProtection(int keyProtection) {
        this.keyProtection = keyProtection;
    }

    public MatchCriteria withKeyProtection(int keyProtection) {
        this.keyProtection = keyProtection;
        return this;
    }

    /**
     * @return The matcherProtection
     */
    public Integer getMatcherProtection() {
        return matcherProtection;
    }

    /**
     * @return the matcherProtection as a List
     */
    public List<Constants.MatcherProtection> getMatcherProtectionAsList() {
        // Same pattern as getKeyProtectionAsList, applied to the matcherProtection value.
        return Constants.MatcherProtection.forValue(matcherProtection);
    }

    /**
     * @param matcherProtection The matcherProtection
     */
    public void setMatcherProtection(int matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    public MatchCriteria withMatcherProtection(int matcherProtection) {
        this.matcherProtection = matcherProtection;
        return this;
    }

    /**
     * @return The Attachment
     */
    public Long getAttachment() {
        // Returns attachmentHint, the Long value, not the attachments list.
        return attachmentHint;
    }

    /**
     * @return the attachmentHint as a List
     */
    public List<Constants.AttachmentHint> getAttachmentAsList() {
        // Hands the raw attachmentHint, possibly null, to AttachmentHint.forValue for conversion.
        return Constants.AttachmentHint.forValue(attachmentHint);
    }

    /**
     * @param attachmentHint The attachmentHint
     */
    public void setAttachment(long attachmentHint) {
        this.attachmentHint = attachmentHint;
    }

    public MatchCriteria withAttachment(long attachmentHint) {
        this.attachmentHint = attachmentHint;
        return this;
    }

    /**
     * @return The AuthenticatorVersion
     */
    public Integer getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    /**
     * @param authenticatorVersion The AuthenticatorVersion
     */
    public void setAuthenticatorVersion(int authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    public MatchCriteria withAuthenticatorVersion(int authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
        return this;
    }

    /**
     * @return The TcDisplay
     */
    public Integer getTcDisplay() {
        return tcDisplay;
    }

    /**
     * @return the tcDisplay as a List
     */
    public List<Constants.SecureDisplay> getTcDisplayAsList() {
        // Hands the raw tcDisplay value, possibly null, to SecureDisplay.forValue for conversion.
        return Constants.SecureDisplay.forValue(tcDisplay);
    }

    /**
     * @param tcDisplay The TcDisplay
     */
    public void setTcDisplay(int tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    public MatchCriteria withTcDisplay(int tcDisplay) {
        this.tcDisplay = tcDisplay;
        return this;
    }

    /**
     * @return The SupportedAuthAlgs
     */
    public List<Integer> getSupportedAuthAlgs() {
        return authenticationAlgorithms;
    }

    /**
     * @param authenticationAlgorithms The SupportedAuthAlgs
     */
    public void setSupportedAuthAlgs(List<Integer> authenticationAlgorithms) {
        this.authenticationAlgorithms = authenticationAlgorithms;
    }

    /**
     * @return The SupportedAuthAlgs as a list
     */
    public List<Integer> getSupportedAuthAlgsAsList() {
        // Returns the very same list object as getSupportedAuthAlgs, with no conversion or copy,
        // so a change made through either reference shows in both.
        return authenticationAlgorithms;
    }

    /**
     * @return the supportedAssertionSchemes as a list
     */
    public List<Constants.AssertionScheme> getSupportedAssertionSchemesAsList(){

        // Stays null until the first scheme is seen, so an empty assertionSchemes list yields null
        // rather than an empty list, and callers must check for null.
        List<Constants.AssertionScheme> aSchemes = null;
        // assertionSchemes must be non-null here, since a for-each over a null list throws
        // NullPointerException; for example, a list of two strings gives two forName results in
        // the same order.
        for (String scheme : this.assertionSchemes)
        {
            if (aSchemes == null)
                aSchemes = new ArrayList<Constants.AssertionScheme>();
            // Each string adds exactly one entry, so the output keeps the input's order and
            // length, duplicates included.
            aSchemes.add(Constants.AssertionScheme.forName(scheme));
        }        
        return aSchemes;
    }

    /**
     * @return The SupportedSchemes
     */
    public List<String> getSupportedSchemes() {
        return assertionSchemes;
    }

    /**
     * @param assertionSchemes The SupportedSchemes
     */
    public void setSupportedSchemes(List<String> assertionSchemes) {
        this.assertionSchemes = assertionSchemes;
    }

    /**
     * Replaces the string list that getSupportedAssertionSchemesAsList later converts, keeping the
     * caller's reference rather than a copy.
     */
    public MatchCriteria withSupportedSchemes(List<String> assertionSchemes) {
        this.assertionSchemes = assertionSchemes;
        return this;
    }

    /**
     * @return The PreferredAttestationTypes
     */
    public List<Integer> getPreferredAttestationTypes() {
        return attestationTypes;
    }

    /**
     * @param attestationTypes The PreferredAttestationTypes
     */
    public void setPreferredAttestationTypes(List<Integer> attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    /**
     * @return the list of supportedattestationTypes
     */
    public List<Constants.AttestationType> getAttestationtypesAsList() {

        // Same lazy creation as in getSupportedAssertionSchemesAsList, so an empty
        // attestationTypes list gives null.
        List<Constants.AttestationType> attestationTypesList =null;
        // Each Integer element is unboxed to int, so a null element throws NullPointerException,
        // as does a null attestationTypes list; a list [a, b] gives [forValue(a), forValue(b)] in
        // that order.
        for (int attTypeNum : this.attestationTypes )
        {
            if (attestationTypesList == null)
                attestationTypesList = new ArrayList<Constants.AttestationType>();
            attestationTypesList.add(Constants.AttestationType.forValue(attTypeNum));
        }
        return attestationTypesList;
    }

    /**
     * @return The Extensions
     */
    public List<Extension> getExtensions() {
        return extensions;
    }

    /**
     * @param extensions The Extensions
     */
    public void setExtensions(List<Extension> extensions) {
        this.extensions = extensions;
    }

    /**
     * Like the other with-methods, stores the caller's list reference itself and returns this.
     */
    public MatchCriteria withExtensions(List<Extension> extensions) {
        this.extensions = extensions;
        return this;
    }


}
