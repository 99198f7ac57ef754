package com.drarara.engine.plugins.openstreetmap;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformer;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rap.json.JsonArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geocodes the given address with OpenStreetMap.
 *
 */
public class OpenStreetMapEnricher implements IRowTransformer {

	/**
	 * The constant name is stored in OUT_PROCESS_CODE through name(), so renaming a constant
	 * changes the values written to rows.
	 */
	enum ProcessCode { 
		OK ,
		EMPTY_INPUT, 
		MALFORMED_RESPONSE,
		MALFORMED_URL,
		EMPTY_RESPONSE};

	private static Logger LOGGER = LoggerFactory.getLogger(OpenStreetMapEnricher.class);

	private String mOpenSMUrl = "";
	
	private OpenStreetMapGeocoder openMapGeocoder;
	
	private IRowTransformerSetupInfo setupInfo;


	/**
	 * {@inheritDoc}
	 * 
	 * Initialize the OpenStreetMap URL to be query and the HTTP client
	 */ 
	@Override
	public void setUp(IRowTransformerSetupInfo setupInfo) {
		// We process the OpenSMUrl plugin parameter
		final Object openSMUrl = setupInfo.getParameter(IOpenStreetMapFields.PARAM_OPENSTREETMAP_URL);
		// A missing or empty URL fails setUp, so no row is ever processed without a URL.
		if(openSMUrl == null || openSMUrl.equals("")) {
			throw new OpenStreetMapRuntimeException(OpenStreetMapRuntimeException.URL_MANDATORY_PARAMETER);
		}
		else {
			// The "?q=" suffix is part of mOpenSMUrl. computeOpenSMUrl treats everything after
			// this length as the query built so far.
			mOpenSMUrl = (String) openSMUrl+"?q=";
		}
		
		openMapGeocoder = new OpenStreetMapGeocoder (mOpenSMUrl);
		this.setupInfo=setupInfo;
	}


	/**
	 * Calls OpenStreetMap in a synchronous and blocking fashion for each row of the input
	 * batch and fills the output data row list with the fetched values.
	 */
	@Override
	public List<IDataRow> transform(List<IDataRow> pDataRowsBatch) {

		// One output row per input row, in input order; an empty batch gives an empty list.
		final ArrayList<IDataRow> outputDataRowList = new ArrayList<>();

		for (final IDataRow inputRow : pDataRowsBatch) {
			outputDataRowList.add(transformOneRow(inputRow));
		}

		return outputDataRowList;
	}

	/**
	 * Creates the OpenStreetMap HTTP request, calls the OpenStreetMap servers, decode the received response
	 * and fills the output data row.
	 * 
	 * @param pInputDataRow the input row
	 */
	public IDataRow transformOneRow(final IDataRow pInputDataRow){
		final InputValues inputValues = new InputValues(pInputDataRow, setupInfo);
		// When every input is null or whitespace, the row gets EMPTY_INPUT and no HTTP call is
		// made.
		if (!inputValues.hasValues()) {
			DataRow outRow = createEmptyOutRow(); 
			updateProcessCode(outRow, ProcessCode.EMPTY_INPUT);
			return outRow;
		}
		return queryOpenStreetMap(inputValues);
	}

	/**
	 * Creates the openStreetMap request
	 * 
	 * @param pInputValues the object with the input values
	 * 
	 * @return the data row with the respond fields filled
	 */
	private IDataRow queryOpenStreetMap(final InputValues pInputValues) {
		// The row is pre-filled so every output field exists on each return path, including the
		// error paths.
		DataRow outRow = createEmptyOutRow();
		try {
			final String openSMComputedUrl = computeOpenSMUrl(pInputValues);

			// Do the Geocoding and decode the returned json
			final OpenStreetMapJsonResponse jsonResponse = new OpenStreetMapJsonResponse(JsonArray.readFrom(openMapGeocoder.geoCode(openSMComputedUrl)));
			// An empty JSON array gives EMPTY_RESPONSE. Only MalformedURLException is caught here;
			// the RuntimeException from geoCode and errors from reading the JSON leave transform.
			if (jsonResponse.isEmpty()) {
				LOGGER.warn("Empty Json response");
				updateProcessCode(outRow, ProcessCode.EMPTY_RESPONSE);
				return outRow;
			}
			else {
				// Must run before fillOutDataRow, or mAddress stays null and every address field
				// comes back as "".
				jsonResponse.extractValues();
			}
			fillOutDataRow(outRow, jsonResponse);
		} catch (MalformedURLException e) {
			updateProcessCode(outRow, ProcessCode.MALFORMED_URL);
			LOGGER.warn("OpenStreetMap Malformed URL ",e);
		}
		return outRow;
	}

	/**
	 * Changes the OUT_PROCESS_CODE field value
	 * @param pOutRow the output data to update
	 * @param pCode the enum to store.
	 */
	private void updateProcessCode(DataRow pOutRow, ProcessCode pCode) {
		pOutRow.setValue(IOpenStreetMapFields.OUT_PROCESS_CODE, pCode.name());
	}

	/** 
	 * From the OpenStreetMap geoCoded data build the fields of the output row
	 * 
	 * @param pOutRow the object that will be updated with the retrieved values.
	 * @param pJsonResponse  The openStreetMap json Object with the geocoding result.
	 */
	private void fillOutDataRow(DataRow pOutRow, final OpenStreetMapJsonResponse pJsonResponse){
		// Fields are set in this order. If asString fails partway, the fields already set keep
		// their values and the code becomes MALFORMED_RESPONSE.
		try {
			pOutRow.setValue(IOpenStreetMapFields.OUT_CITY, pJsonResponse.getCity());
			pOutRow.setValue(IOpenStreetMapFields.OUT_TOWN, pJsonResponse.getTown());
			pOutRow.setValue(IOpenStreetMapFields.OUT_COUNTRY, pJsonResponse.getCountry());
			pOutRow.setValue(IOpenStreetMapFields.OUT_COUNTRY_CODE, pJsonResponse.getCountryCode());
			pOutRow.setValue(IOpenStreetMapFields.OUT_COUNTY, pJsonResponse.getCounty());
			pOutRow.setValue(IOpenStreetMapFields.OUT_DISPLAY_NAME, pJsonResponse.getDisplayName());
			pOutRow.setValue(IOpenStreetMapFields.OUT_HOUSE_NUMBER, pJsonResponse.getHouseNumber());
			pOutRow.setValue(IOpenStreetMapFields.OUT_LATITUDE, pJsonResponse.getLatitude());
			pOutRow.setValue(IOpenStreetMapFields.OUT_LONGITUDE, pJsonResponse.getLongitude());
			pOutRow.setValue(IOpenStreetMapFields.OUT_POSTAL_CODE, pJsonResponse.getPostalCode());
			pOutRow.setValue(IOpenStreetMapFields.OUT_ROAD, pJsonResponse.getRoad());
			pOutRow.setValue(IOpenStreetMapFields.OUT_STATE, pJsonResponse.getState());

			// OK is set only after every field was read without error.
			updateProcessCode(pOutRow, ProcessCode.OK);
		} catch (UnsupportedOperationException e) {
			LOGGER.warn("Malformed Json: {}", e.getMessage());
			updateProcessCode(pOutRow, ProcessCode.MALFORMED_RESPONSE);
		}
	}


	/**
	 * Build the OpenStreetMap request URL
	 * 
	 * @param pInputValues the object with the input values
	 * 
	 * @return the OpenStreetMap URL
	 * 
	 * @throws MalformedURLException in case of malformed URL
	 */
	private String computeOpenSMUrl(final InputValues pInputValues) throws MalformedURLException {
		// Address line, postal code, city and country are appended in this fixed order.
		StringBuilder stringUrl = new StringBuilder (mOpenSMUrl);
		try {
			final String encoding = "UTF-8";
			if (pInputValues.getAddressLine()!=null) {
				// The ", " separator is encoded along with the value. For example, address "1 Main
				// St" and city "Paris" give "1+Main+St%2C+Paris".
				stringUrl.append(URLEncoder.encode(putUrlParameterSeparator(stringUrl.substring(mOpenSMUrl.length()))+pInputValues.getAddressLine(), encoding));
			}
			if (pInputValues.getPostalCode()!=null) {
				stringUrl.append(URLEncoder.encode(putUrlParameterSeparator(stringUrl.substring(mOpenSMUrl.length()))+pInputValues.getPostalCode(), encoding));
			}
			if (pInputValues.getCity()!=null) {
				stringUrl.append(URLEncoder.encode(putUrlParameterSeparator(stringUrl.substring(mOpenSMUrl.length()))+pInputValues.getCity(), encoding));
			}
			if (pInputValues.getCountry()!=null) {
				stringUrl.append(URLEncoder.encode(putUrlParameterSeparator(stringUrl.substring(mOpenSMUrl.length()))+pInputValues.getCountry(), encoding));
			}
			// limit=1 asks for a single result; only element 0 is read anyway.
			stringUrl.append("&format=json&limit=1&addressdetails=1");
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this branch is not expected to run.
			throw new AssertionError(e);
		}
		return stringUrl.toString();
	}


	/**
	 * For each url parameter values, separate them with a comma.
	 * For the first parameter value, no separator.
	 *  
	 * @param pString The query built so far
	 * @return the separator to put before the next value
	 */
	private String putUrlParameterSeparator(String pString) {
		// An empty value (not null) appends nothing, so the next value gets no separator.
		if (pString.length()>0) {
			return ", ";
		}
		return "";
	}
	
	/**
	 * Creates an empty row and fill its field with empty values.
	 * 
	 * @return The row (initialized with empty values)
	 */
	private DataRow createEmptyOutRow(){
		// OUT_PROCESS_CODE starts as "" and is overwritten on every path of transformOneRow.
		final DataRow outRow = new DataRow();
		outRow.setValue(IOpenStreetMapFields.OUT_CITY, "");
		outRow.setValue(IOpenStreetMapFields.OUT_TOWN, "");
		outRow.setValue(IOpenStreetMapFields.OUT_COUNTRY, "");
		outRow.setValue(IOpenStreetMapFields.OUT_COUNTRY_CODE, "");
		outRow.setValue(IOpenStreetMapFields.OUT_COUNTY, "");
		outRow.setValue(IOpenStreetMapFields.OUT_DISPLAY_NAME, "");
		outRow.setValue(IOpenStreetMapFields.OUT_HOUSE_NUMBER, "");
		outRow.setValue(IOpenStreetMapFields.OUT_LATITUDE, "");
		outRow.setValue(IOpenStreetMapFields.OUT_LONGITUDE, "");
		outRow.setValue(IOpenStreetMapFields.OUT_POSTAL_CODE, "");
		outRow.setValue(IOpenStreetMapFields.OUT_ROAD, "");
		outRow.setValue(IOpenStreetMapFields.OUT_STATE, "");
		outRow.setValue(IOpenStreetMapFields.OUT_PROCESS_CODE, "");
		
		return outRow;
	}

	/**
	 * Extracts the column values of the current row.
	 *
	 */
	protected class InputValues{
		/**
		 * The initial "" is always overwritten by the constructor, so addressLine may be null.
		 */
		private String addressLine = "";
		private String city  =null;
		private String country =null;
		private String postalCode =null;
		
		/**
		 * Constructor
		 * 
		 * @param pInputDataRow the input data row
		 * @param pSetupInfo the setup info telling which input fields are mapped
		 */
		protected InputValues(IDataRow pInputDataRow, IRowTransformerSetupInfo pSetupInfo){
			addressLine = getStringValue(pInputDataRow, IOpenStreetMapFields.IN_ADDRESSLINE);
			if (pSetupInfo.isMappedInputField(IOpenStreetMapFields.IN_CITY)) {
				city = getStringValue(pInputDataRow, IOpenStreetMapFields.IN_CITY);
			}
			if (pSetupInfo.isMappedInputField(IOpenStreetMapFields.IN_COUNTRY)) {
				country = getStringValue(pInputDataRow, IOpenStreetMapFields.IN_COUNTRY);
			}
			if (pSetupInfo.isMappedInputField(IOpenStreetMapFields.IN_POSTALCODE)) {
				postalCode = getStringValue(pInputDataRow, IOpenStreetMapFields.IN_POSTALCODE);
			}	
		}
		
		/**
		 * Extracts a String value of a given row.
		 * 
		 * @param pInputDataRow The input data row
		 * @param pFieldName The name of the field to extract
		 * @return The String value as it is in the database.
		 */
		private String getStringValue(IDataRow pInputDataRow, String pFieldName) {
			// Throws ClassCastException if the field holds a non-String; null passes through.
			return ( String) pInputDataRow.getValue(pFieldName);
		}

		/**
		 * @return the addressLine
		 */
		public String getAddressLine() {
			return addressLine;
		}


		/**
		 * @return the city
		 */
		public String getCity() {
			return city;
		}


		/**
		 * @return the country
		 */
		public String getCountry() {
			return country;
		}


		/**
		 * @return the postalCode
		 */
		public String getPostalCode() {
			return postalCode;
		}

		
		public boolean hasValues() {
			// A value counts only if it is non-null and not whitespace-only.
			if (hasText(addressLine) || hasText(city) || hasText(country) || hasText(postalCode)) {
				return true;
			}
			return false;
		}
		
		private boolean hasText(String string) {
			if (string!=null && !string.trim().equals("")) {
				return true;
			}
			return false;
		}
	}

	@Override
	public void tearDown() {
		try {
			// The IOException is rethrown unchecked because tearDown declares no checked
			// exception.
			openMapGeocoder.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
