/*
 * Stand-in for the FAM Java binding's event (see FAM.java): the code, request and file name of one
 * change.
 */
package com.arosii.io.fam;

public class FAMEvent {
	private final int code;
	private final int requestID;
	private final String filename;
	private final Object userdata;

	FAMEvent(int code, int requestID, String filename, Object userdata) {
		this.code = code;
		this.requestID = requestID;
		this.filename = filename;
		this.userdata = userdata;
	}

	public int getCode() {
		return code;
	}

	public int requestID() {
		return requestID;
	}

	public String getFilename() {
		return filename;
	}

	public Object getUserdata() {
		return userdata;
	}

	@Override
	public String toString() {
		return "FAMEvent " + code + " request " + requestID + ": " + filename;
	}
}
