/*
 * Unchecked exception carrying one of the message constants below, optionally with its cause;
 * setup throws it with URL_MANDATORY_PARAMETER when the URL parameter is null or empty.
 */
package com.drarara.engine.plugins.openstreetmap;

/**
 * Unchecked exception for the OpenStreetMap runtime errors.
 */
public class OpenStreetMapRuntimeException extends RuntimeException {

	public static final String URL_MANDATORY_PARAMETER="The OpenStreetMap URL is a mandatory parameter.";
	public static final String IO_EXCEPTION="An I/O exception of some sort has occurred. Check network settings and contact your administrator.";
	public static final String INVALID_JSON = "Invalid JSON object";

	public OpenStreetMapRuntimeException(String pMessage) {
		super(pMessage);
	}
	
	public OpenStreetMapRuntimeException(String pMessage, Exception pSourceException) {
		super(pMessage,pSourceException);
	}
}
