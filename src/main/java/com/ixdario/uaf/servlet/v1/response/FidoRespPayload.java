package com.ixdario.uaf.servlet.v1.response;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Response body of the UAF endpoints. ResponseFilter reads statusCode and description back from
 * the written JSON; fields left null are not written.
 */
public class FidoRespPayload<T> {

	@Expose
	private int statusCode;

	@Expose
	private String description;

	@Expose
	private T uafRequest;

	@Expose
	private String additionuvi;

	@Expose
	private List devices;

	@Expose
	private List<List<String>> regStatus;

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUafRequest(T uafRequest) {
		this.uafRequest = uafRequest;
	}

	public void setAdditionuvi(String additionuvi) {
		this.additionuvi = additionuvi;
	}

	public void setDevices(List devices) {
		this.devices = devices;
	}

	public void setRegStatus(List<List<String>> regStatus) {
		this.regStatus = regStatus;
	}
}
