/*
 * Holds the server-side values for one operation, such as challenge, timestamp, user name,
 * operation id, policy name, bind data and a set of transaction hashes, next to an encoded string
 * form. Every content field is public and transient, so Java serialization and Gson by default
 * skip them. encodedServerData is the one non-transient field declared here. With-methods return
 * this for chaining.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.TLVType2;

import java.util.HashSet;
import java.util.Set;

public class ServerData extends TLVType2 {
    public transient byte[] challenge;
    public transient long timestamp;
    public transient String userName;
    public transient byte operationId;
    public transient String policyName;
    public transient String bindData;
    /**
     * Starts as an empty HashSet, so addTransactionHash works without setup; adding the same hash
     * twice keeps one entry.
     */
    public transient Set<String> transactionHash = new HashSet<String>();

    /* Encoded form of the server data */
    private String encodedServerData;

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public ServerData withChallenge(byte[] challenge) {
        this.challenge = challenge;
        return this;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ServerData withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ServerData withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public byte getOperationId() {
        return operationId;
    }

    public void setOperationId(byte operationId) {
        this.operationId = operationId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public ServerData withPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public String getBindData() {
        return bindData;
    }

    public void setBindData(String transactionContentHash) {
        this.bindData = transactionContentHash;
    }

    public ServerData withBindData(String transactionContentHash) {
        this.bindData = transactionContentHash;
        return this;
    }

    public ServerData addTransactionHash(String transactionHash) {
        this.transactionHash.add(transactionHash);
        return this;
    }

    /**
     * Returns the live set, so changes made by the caller show up here and in toString.
     */
    public Set<String> getTransactionHashSet() {
        return transactionHash;
    }

    public String getEncodedServerData() {
        return encodedServerData;
    }

    /**
     * Set independently of the content fields; nothing in this class encodes them into this string
     * or decodes them from it.
     */
    public void setEncodedServerData(String encodedServerData) {
        this.encodedServerData = encodedServerData;
    }

    public ServerData withEncodedServerData(String encodedServerData) {
        this.encodedServerData = encodedServerData;
        return this;
    }

    @Override
    public String toString() {
        // Prints lengths for challenge and bindData instead of their contents, using 0 for null,
        // while the transaction hashes print in full. For example, a 32-byte challenge shows as
        // challenge.length=32.
        return "ServerData [challenge.length=" + ((null == challenge) ? "0" : challenge.length) + ", timestamp=" + timestamp + ", userName=" + userName + ", operationId=" + operationId + ", policyName=" + policyName + ", bindData.length=" + ((null == bindData) ? "0" : bindData.length()) + (null != transactionHash ? ", transaction.hash=" + transactionHash : "") + "]";
    }
}
