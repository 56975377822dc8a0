/*
 * Holds an authenticator identifier as two parts, a vendor code and a model, and converts it to
 * and from the text form vendor#model: format and toString join the parts with '#', while parse
 * splits a string and fills this same instance. Both fields are transient, so Gson skips them by
 * default. equals and hashCode compare both parts and treat two null parts as equal.
 */
package com.ixdario.uaf.protocol.v1.schema;

public class AAID {

    private transient String vendorCode;
    private transient String authenticatorModel;

    public String getVendorCode() {
        return vendorCode;
    }

    public void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
    }

    public AAID withVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
        return this;
    }

    public String getAuthenticatorModel() {
        return authenticatorModel;
    }

    public void setAuthenticatorModel(String authenticatorModel) {
        this.authenticatorModel = authenticatorModel;
    }

    public AAID withAuthenticatorModel(String authenticatorModel) {
        this.authenticatorModel = authenticatorModel;
        return this;
    }

    /**
     * A null part prints as the word null, so vendor ABCD with no model gives ABCD#null.
     */
    public String format() {
        return vendorCode + "#" + authenticatorModel;
    }

    /**
     * Changes and returns this instance rather than creating a new one. split drops trailing empty
     * strings: ABCD#0001 gives two parts and is accepted, ABCD# gives one part and is rejected,
     * #0001 gives an empty vendor and is accepted, and a null argument throws
     * NullPointerException.
     */
    public AAID parse(String aaid) {
        String[] vals = aaid.split("#");
        // The fields are assigned only after this check, so a rejected string leaves the previous
        // vendor and model in place.
        if (vals.length != 2) {
            throw new RuntimeException("Invalid AAID: " + aaid);
        }
        validateAuthenticator(vals[0], vals[1]);
        vendorCode = vals[0];
        authenticatorModel = vals[1];
        return this;
    }

    private void validateAuthenticator(String vendorCode, String authenticatorModel) {
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((authenticatorModel == null) ? 0 : authenticatorModel.hashCode());
        result = prime * result + ((vendorCode == null) ? 0 : vendorCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses an exact class comparison, so an instance of a subclass never equals a plain AAID,
        // even with the same parts.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AAID other = (AAID) obj;
        if (authenticatorModel == null) {
            if (other.authenticatorModel != null) {
                return false;
            }
        } else if (!authenticatorModel.equals(other.authenticatorModel)) {
            return false;
        }
        if (vendorCode == null) {
            if (other.vendorCode != null) {
                return false;
            }
        } else if (!vendorCode.equals(other.vendorCode)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return format();
    }    
}
