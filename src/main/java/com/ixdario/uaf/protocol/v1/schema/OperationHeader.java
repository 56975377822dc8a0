/*
 * Holds the header fields that Gson maps to and from the JSON keys upv, op, appID, serverData and
 * exts. Each field has a getter, a setter and a with-method. The with-methods change this same
 * instance and return it, so a header can be filled in one chained expression.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OperationHeader {
	
	@SerializedName("upv")
	@Expose
	private Version protocolVersion;
	
	/**
	 * Gson writes and reads this enum through its own enum handling: by constant name, unless the
	 * enum constants carry SerializedName values.
	 */
	@Expose
	@SerializedName("op")
	private Constants.Operation operation;
	
	@SerializedName("appID")
	@Expose
	private String applicationID;

	
	/**
	 * Without SerializedName the JSON key is the field name serverData, so renaming the field
	 * changes the key.
	 */
	@Expose
	private ServerData serverData;
	
	
	@SerializedName("exts")
	@Expose
	private List<Extension> extensions;

	/**
	 * 
	 * @return
	 *     The protocolVersion
	 */
	public Version getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * 
	 * @param protocolVersion
	 *     The protocolVersion
	 */
	public void setProtocolVersion(Version protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	/**
	 * Returns this rather than a copy, so every call in a chain modifies the same header.
	 */
	public OperationHeader withProtocolVersion(Version protocolVersion) {
		this.protocolVersion = protocolVersion;
		return this;
	}

	/**
	 * 
	 * @return
	 *     The operation
	 */
	public Constants.Operation getOperation() {
		return operation;
	}

	/**
	 * 
	 * @param operation
	 *     The operation
	 */
	public void setOperation(Constants.Operation operation) {
		this.operation = operation;
	}

	public OperationHeader withOperation(Constants.Operation operation) {
		this.operation = operation;
		return this;
	}

	/**
	 * 
	 * @return
	 *     The applicationID
	 */
	public String getApplicationID() {
		return applicationID;
	}

	/**
	 * 
	 * @param applicationID
	 *     The applicationID
	 */
	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public OperationHeader withApplicationID(String applicationID) {
		this.applicationID = applicationID;
		return this;
	}

	/**
	 * 
	 * @return
	 *     The serverData
	 */
	public ServerData getServerData() {
		return serverData;
	}

	/**
	 * 
	 * @param serverData
	 *     The ServerData
	 */
	public void setServerData(ServerData serverData) {
		this.serverData = serverData;
	}
	
	public OperationHeader withServerData(ServerData serverData) {
		this.serverData = serverData;
		return this;
	}
	/**
	 * 
	 * @return
	 *     The Extensions
	 */
	public List<Extension> getExtensions() {
		return extensions;
	}

	/**
	 * 
	 * @param extensions
	 *     The Extensions
	 */
	public void setExtensions(List<Extension> extensions) {
		this.extensions = extensions;
	}

	public OperationHeader withExtensions(List<Extension> extensions) {
		this.extensions = extensions;
		return this;
	}

}
