/*
 * Holds an authenticator's sign response: the signed data, its signature and a p7Bytes array, all
 * transient so that Gson skips them. The setter for signData is named setSignedData, not
 * setSignData.
 */
package com.ixdario.uaf.protocol.v1.schema;

public class ASMSignResponse {

    private transient SignData signData  = null;
    private transient byte[] signature  = null;
    private transient byte[] p7Bytes = null;
    
    /**
     *@return the signature
     */
    public byte[] getSignature()
    {
      return signature;
    }
  
    /**
     * @param signature the signature to set
     */
    public void setSignature(byte[] signature)
    {
      this.signature = signature;
    }

    public SignData getSignData() {
        return signData;
    }

    public void setSignedData(SignData signData) {
        this.signData = signData;
    }

    public byte[] getP7Bytes() {
        return p7Bytes;
    }

    public void setP7Bytes(byte[] p7Bytes) {
        this.p7Bytes = p7Bytes;
    }
}
