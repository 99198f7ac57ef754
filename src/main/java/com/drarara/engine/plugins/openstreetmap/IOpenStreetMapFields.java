/*
 * Defines the string keys the enricher uses: a setup parameter holding the service URL, the input
 * field names read from each row, and the output field names each result row is filled with, plus
 * a process code recording how the row ended.
 */
package com.drarara.engine.plugins.openstreetmap;

/**
 * Constants for the plugin parameters and fields.
 */
public class IOpenStreetMapFields {
	//Paramètre
	public static final String PARAM_OPENSTREETMAP_URL= "PARAM_OPENSTREETMAP_URL";
	
	// Address input fields
	public static final String IN_ADDRESSLINE="IN_ADDRESSLINE";
	/**
	 * City, postal code and country are read only when the setup info maps them, while the address
	 * line is always read.
	 */
	public static final String IN_CITY="IN_CITY";
	public static final String IN_POSTALCODE="IN_POSTALCODE";
	public static final String IN_COUNTRY="IN_COUNTRY";
	
	// Generic output fields
	public static final String OUT_DISPLAY_NAME="OUT_DISPLAY_NAME";
	public static final String OUT_LATITUDE="OUT_LATITUDE";
	public static final String OUT_LONGITUDE="OUT_LONGITUDE";
	public static final String OUT_HOUSE_NUMBER="OUT_HOUSE_NUMBER";
	public static final String OUT_ROAD="OUT_ROAD";
	public static final String OUT_CITY="OUT_CITY";
	public static final String OUT_TOWN="OUT_TOWN";
	public static final String OUT_COUNTY="OUT_COUNTY";
	public static final String OUT_STATE="OUT_STATE";
	public static final String OUT_POSTAL_CODE="OUT_POSTAL_CODE";
	public static final String OUT_COUNTRY="OUT_COUNTRY";
	public static final String OUT_COUNTRY_CODE="OUT_COUNTRY_CODE";
	
	// Technical output fields
	public static final String OUT_PROCESS_CODE="OUT_PROCESS_CODE";
}
