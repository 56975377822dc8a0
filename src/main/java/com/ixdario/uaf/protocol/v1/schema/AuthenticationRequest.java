/*
 * Models an authentication request as JSON: an operation header under the key header, a server
 * challenge under challenge, transactions under transaction, a policy and a p7data string. Guice
 * can fill the header through the private setter, which takes the binding named authentication,
 * and callers can set it through withOperationHeader. The other properties have plain setters or
 * chaining with-methods.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationRequest {

    @SerializedName("header")
    @Expose
    private OperationHeader operationHeader;

    @SerializedName("challenge")
    @Expose
    private ServerChallenge serverChallenge;

    @Expose
    @SerializedName("transaction")
    private List<Transaction> transactions;

    @Expose
    private Policy policy;

    @Expose
    private String p7data;

    public OperationHeader getOperationHeader() {
        return operationHeader;
    }

    /**
     * Guice calls this method only when it creates the object or injects its members. An instance
     * built with new, or by Gson, gets no header this way and needs withOperationHeader.
     */
    @Inject
    private void setOperationHeader(@Named("authentication") OperationHeader operationHeader) {
        this.operationHeader = operationHeader;
    }

    public AuthenticationRequest withOperationHeader(OperationHeader operationHeader) {
        this.operationHeader = operationHeader;
        return this;
    }

    public ServerChallenge getServerChallenge() {
        return serverChallenge;
    }

    public void setServerChallenge(ServerChallenge serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    public AuthenticationRequest withServerChallenge(ServerChallenge serverChallenge) {
    		this.serverChallenge = serverChallenge;
    		return this;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * Creates the list on the first call, so a request that never received a transaction keeps a
     * null list rather than an empty one. A list given to setTransactions is appended to in place
     * and must allow add.
     */
    public AuthenticationRequest addTransaction(Transaction transaction) {
    		if (transactions == null) {
    			transactions = new ArrayList<Transaction>();
    		}
    		transactions.add(transaction);
    		return this;
    }
    public Policy getPolicy() {
       return policy;
    }

    public void setPolicy(Policy policy) {
       this.policy = policy;
    }

    public AuthenticationRequest withPolicy(Policy policy) {
        this.policy = policy;
        return this;
    }

	public String getP7data() {
		return p7data;
	}

	public void setP7data(String p7data) {
		this.p7data = p7data;
	}
    
}
