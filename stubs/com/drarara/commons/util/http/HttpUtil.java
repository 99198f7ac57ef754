package com.drarara.commons.util.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the maker's HTTP helper (commons library), over Apache HttpClient 4.5: only the
 * members that the plug-in calls.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * Creates a client for requests to the given URL.
	 */
	public static CloseableHttpClient createHttpClient(String url) {
		return HttpClients.createDefault();
	}

	/**
	 * Sends a GET with the given name as User-Agent.
	 *
	 * @return the body, decoded as UTF-8
	 * @throws IOException on a network error or a status other than 2xx
	 */
	public static String get(CloseableHttpClient client, String url, String name) throws IOException {
		final HttpGet request = new HttpGet(url);
		request.setHeader(HttpHeaders.USER_AGENT, name);
		try (CloseableHttpResponse response = client.execute(request)) {
			final int status = response.getStatusLine().getStatusCode();
			final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			return body;
		}
	}
}
