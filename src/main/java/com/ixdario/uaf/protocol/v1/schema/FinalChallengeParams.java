/*
 * Holds the four values that Gson maps to and from a JSON object with the keys appID, challenge,
 * facetID and tlsData. Each field has a getter, a plain setter and a with-method. The with-method
 * sets the same field on this instance and returns it, so several calls can be chained while
 * building one object. No copy is made along the way.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FinalChallengeParams {
    /**
     * The JSON key is appID while the Java field is applicationID, so renaming the field leaves
     * the wire format alone, but editing the annotation changes it.
     */
    @SerializedName("appID")
    @Expose
    private String applicationID;

    @SerializedName("challenge")
    @Expose
    private ServerChallenge serverChallenge;

    /**
     * Without SerializedName the JSON key is the field name itself under Gson's default naming, so
     * renaming this field changes the key.
     */
    @Expose
    private String facetID;

    @SerializedName("tlsData")
    @Expose
    private TLSData tlsData;

    /**
     * @return the applicationID
     */
    public String getApplicationID() {
        return applicationID;
    }

    /**
     * @param applicationID the applicationID to set
     */
    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    /**
     * Changes this instance rather than building a new one, and returns it so the call chains with
     * the other with-methods.
     */
    public FinalChallengeParams withApplicationID(String applicationID) {
        this.applicationID = applicationID;
        return this;
    }

    /**
     * @return the serverChallenge
     */
    public ServerChallenge getServerChallenge() {
        return serverChallenge;
    }

    /**
     * @param serverChallenge the serverChallenge to set
     */
    public void setServerChallenge(ServerChallenge serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    public FinalChallengeParams withServerChallenge(ServerChallenge serverChallenge) {
        this.serverChallenge = serverChallenge;
        return this;
    }

    /**
     * @return the facetID
     */
    public String getFacetID() {
        return facetID;
    }

    /**
     * @param facetID the facetID to set
     */
    public void setFacetID(String facetID) {
        this.facetID = facetID;
    }

    public FinalChallengeParams withFacetID(String facetID) {
        this.facetID = facetID;
        return this;
    }


    /**
     * @return the tlsdata
     */
    public TLSData getTLSData() {
        return tlsData;
    }

    /**
     * @param tlsData the tlsData to set
     */
    public void setTLSData(TLSData tlsData) {
        this.tlsData = tlsData;
    }

    public FinalChallengeParams withTLSData(TLSData tlsData) {
        this.tlsData = tlsData;
        return this;
    }
}
