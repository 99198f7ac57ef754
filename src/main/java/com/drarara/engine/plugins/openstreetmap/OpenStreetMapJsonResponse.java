/*
 * Wraps the JSON array returned by a geocoding query and reads string fields from its first
 * element and from that element's nested address object. The constructor keeps the first element,
 * and extractValues must be called next to pick up the address. extractValues needs a non-empty
 * array because it reads the first element directly. Each getter returns an empty string when its
 * object or field is absent or null.
 */
package com.drarara.engine.plugins.openstreetmap;

import java.util.Arrays;
import java.util.List;

import org.eclipse.rap.json.JsonArray;
import org.eclipse.rap.json.JsonObject;
import org.eclipse.rap.json.JsonValue;

/**
 * Accesses the json response fields from the OpenStreetMap geocoding request response payload.
 */
public class OpenStreetMapJsonResponse extends JsonArray{
	/**
	 * Stays null for an empty array; the getters then return empty strings.
	 */
	private JsonObject mBaseObject=null;
	private JsonObject mAddress=null;
	
	public OpenStreetMapJsonResponse(JsonArray pJsonArray) throws OpenStreetMapRuntimeException {
		super(pJsonArray);
		if (size()>0) {
			mBaseObject = get(0).asObject();
		}
	}

	public void extractValues() {
		final JsonValue address = mBaseObject.get("address");
		if(address!=null) {
			mAddress = address.asObject();
		}
	}
	
	
	private String stringValue(JsonObject pJObject, String pField) throws UnsupportedOperationException  {
		if (pJObject==null) {
			return "";
		}
		
		JsonValue value = pJObject.get(pField);
		if(value!=null && !value.isNull()) {
			// asString throws UnsupportedOperationException for a non-string value such as a
			// number, and the enricher catches it and marks the row MALFORMED_RESPONSE.
			return value.asString();
		}
		return "";
	}

	/**
	 * Get OUT_CITY
	 */
	public String getCity() {
		return stringValue(mAddress, "city");
	}
	
	/**
	 * Get OUT_TOWN
	 */
	public String getTown() {
		return stringValue(mAddress, "town");
	}
	
	/**
	 * Get OUT_COUNTRY
	 */
	public String getCountry() {
		return stringValue(mAddress, "country");
	}
	
	/**
	 * Get OUT_COUNTRY_CODE
	 */
	public String getCountryCode() {
		return stringValue(mAddress, "country_code");
	}
	
	/**
	 * Get OUT_COUNTY
	 */
	public String getCounty() {
		return stringValue(mAddress, "county");
	}
	
	/**
	 * Get OUT_DISPLAY_NAME
	 */
	public String getDisplayName() {
		return stringValue(mBaseObject, "display_name");
	}
	

	/**
	 * Get OUT_HOUSE_NUMBER
	 */
	public String getHouseNumber() {
		return stringValue(mAddress, "house_number");
	}
	
	/**
	 * Get OUT_LATITUDE
	 */
	public String getLatitude() {
		return stringValue(mBaseObject, "lat");
	}
	

	/**
	 * Get OUT_LONGITUDE
	 */
	public String getLongitude() {
		return stringValue(mBaseObject, "lon");
	}
	

	/**
	 * Get OUT_POSTAL_CODE
	 */
	public String getPostalCode() {
		return stringValue(mAddress, "postcode");
	}
	

	/**
	 * Get OUT_ROAD
	 */
	public String getRoad() {
		// The first non-empty key in this order wins, so an address that has only pedestrian and
		// cycleway yields the pedestrian value.
		final List<String> properties =  Arrays.asList("road", "pedestrian", "cycleway", "bridleway");
		for (String prop : properties)	{
			String value = stringValue(mAddress, prop);
			if (!value.isEmpty()) {
				return value;
			}
		}
		return "";
	}
	
	/**
	 * Get OUT_STATE
	 */
	public String getState() {
		return stringValue(mAddress, "state");
	}
}
