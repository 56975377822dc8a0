package com.ixdario.uaf.servlet.v1.response;

import com.google.gson.annotations.Expose;

/**
 * Response body of /extend: uafResponse carries the extension's result as it returned it.
 */
public class ExtendRespPayload {

	@Expose
	private int statusCode;

	@Expose
	private String description;

	@Expose
	private String uafResponse;

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUafResponse(String uafResponse) {
		this.uafResponse = uafResponse;
	}
}
