package com.drarara.engine.plugins.openstreetmap;

import com.drarara.commons.util.http.HttpUtil;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

public class OpenStreetMapGeocoder {
	private final CloseableHttpClient httpClient;
	    
    /**
	 * Constructor that creates the HTTP client.
	 * 
	 * @param openStreetMapUrl
	 *            The OpenStreetMap URL
	 */
	public OpenStreetMapGeocoder(String openStreetMapUrl) {
		// One HTTP client is created per geocoder and reused for every request until close.
		httpClient = HttpUtil.createHttpClient(openStreetMapUrl );
	}

	/**
	 * Request OpenStreetMap for a geoCode using the OpenStreetMap URL.
	 * 
	 * @note This method blocks until OpenStreetMap responses.
	 * 
	 * @param url
	 *            The request URL, with the address to geocode in its query
	 * 
	 * @return The JSON object given by OpenStreetMap (as a String object)
	 */
	public String geoCode(String url) {
		try {

			return HttpUtil.get(httpClient, url,
					OpenStreetMapGeocoder.class.getSimpleName());
		} catch (Exception e) {
			// Every failure, including network errors, is rethrown as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Close the HTTP client.
	 * 
	 * @throws IOException
	 *             in case of I/O error
	 */
	public void close() throws IOException {
		httpClient.close();
	}

}
