/*
 * Answers place searches over HTTP from a tab-separated file read once at start, keeping rows that
 * hold every query word and returning them as a JSON array.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rap.json.JsonArray;
import org.eclipse.rap.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the OpenStreetMap search service, since no machine here reaches the internet.
 * Serves GET /search?q=...&format=json&limit=N&addressdetails=1 on 127.0.0.1 from a places file
 * (tab-separated: a header of column names, then one place a line). A place matches when every
 * word of q (split on commas and spaces, case ignored) is among the words of its values.
 * Usage: OpenStreetMapSearchStandIn &lt;port, 0 for a free one&gt; &lt;places.tsv&gt;
 */
public final class OpenStreetMapSearchStandIn {

	private static final String WORD_SEPARATORS = "[,\\s]+";
	private static final Set<String> NOT_ADDRESS = new HashSet<>(Arrays.asList("lat", "lon", "display_name"));

	private OpenStreetMapSearchStandIn() {
	}

	public static void main(String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Search stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/search");
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one (see getAddress()). */
	public static HttpServer start(int port, Path placesFile) throws IOException {
		final List<String> lines = Files.readAllLines(placesFile, StandardCharsets.UTF_8);
		final String[] columns = lines.get(0).split("\t", -1);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/search", exchange -> answer(exchange, columns, lines.subList(1, lines.size())));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String[] columns, List<String> places) throws IOException {
		final Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		final Set<String> wanted = words(params.getOrDefault("q", ""));
		final int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
		// Only q, limit and addressdetails are read; format is ignored and the answer is always
		// JSON, unlike the public service, which also offers XML and GeoJSON.
		final boolean addressDetails = "1".equals(params.get("addressdetails"));
		final JsonArray results = new JsonArray();
		for (String line : places) {
			final String[] values = line.split("\t", -1);
			if (results.size() >= limit) {
				break;
			}
			if (!words(String.join(" ", values)).containsAll(wanted)) {
				continue;
			}
			final JsonObject place = new JsonObject();
			final JsonObject address = new JsonObject();
			for (int i = 0; i < columns.length && i < values.length; i++) {
				if (NOT_ADDRESS.contains(columns[i])) {
					place.add(columns[i], values[i]);
				} else if (!values[i].isEmpty()) {
					address.add(columns[i], values[i]);
				}
			}
			if (addressDetails) {
				place.add("address", address);
			}
			results.add(place);
		}
		final byte[] body = results.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Set<String> words(String text) {
		final Set<String> words = new HashSet<>();
		for (String word : text.toLowerCase().split(WORD_SEPARATORS)) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		final Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
