/*
 * Holds the authentication type, transaction type and list of UAF request strings returned for a
 * device support query; @Expose marks each field for Gson serialization when Gson is set to skip
 * unannotated fields.
 */
package com.ixdario.uaf.servlet.v1.response;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DeviceSupportResponse {
	@Expose
	private String authType;
	@Expose
	private String transType;
	@Expose
	List<String> uafRequest;

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public List<String> getUafRequest() {
		return uafRequest;
	}

	public void setUafRequest(List<String> uafRequest) {
		this.uafRequest = uafRequest;
	}
	
}
