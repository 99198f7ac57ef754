/*
 * Tests the OpenStreetMap enricher against two kinds of local HTTP servers: a shared search
 * service started once for the class from stubs/places.tsv, and per-test recorders that store each
 * raw query string in queries and always reply with a fixed body. Each test builds an enricher
 * through setUp with a URL and the mapped input fields, feeds rows whose values are given by
 * position, and checks the process code and outputs in OUT_FIELDS order. Recorders are stopped
 * after each test and the shared service after all of them.
 */
package com.drarara.engine.plugins.openstreetmap;

import static com.drarara.engine.plugins.openstreetmap.IOpenStreetMapFields.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.sun.net.httpserver.HttpServer;

import standin.OpenStreetMapSearchStandIn;
import standin.RunEnricher;

public class OpenStreetMapEnricherTest {

	/**
	 * This order is the positional order row() uses, so row("a", "b", "c", "d") sets
	 * IN_ADDRESSLINE to a through IN_COUNTRY to d.
	 */
	private static final String[] ALL_INPUTS = {IN_ADDRESSLINE, IN_POSTALCODE, IN_CITY, IN_COUNTRY};
	/**
	 * Expected values passed to assertRow follow this order; its twelve entries are why the
	 * empty-result checks pass new String[12].
	 */
	private static final String[] OUT_FIELDS = {OUT_DISPLAY_NAME, OUT_LATITUDE, OUT_LONGITUDE, OUT_HOUSE_NUMBER,
			OUT_ROAD, OUT_CITY, OUT_TOWN, OUT_COUNTY, OUT_STATE, OUT_POSTAL_CODE, OUT_COUNTRY, OUT_COUNTRY_CODE};

	private static HttpServer searchService;
	private static String searchUrl;
	/**
	 * JUnit 4 makes a new test instance per test method, so queries starts empty in each test and
	 * queries.get(0) is that test's first request.
	 */
	private final List<HttpServer> recorders = new ArrayList<>();
	private final List<String> queries = new ArrayList<>();

	@BeforeClass
	public static void startSearchService() throws IOException {
		// Port 0 makes the system pick a free port, and the relative path is resolved against the
		// working directory.
		searchService = OpenStreetMapSearchStandIn.start(0, Paths.get("stubs/places.tsv"));
		// The URL needs the port actually bound, read back after start.
		searchUrl = "http://127.0.0.1:" + searchService.getAddress().getPort() + "/search";
	}

	@AfterClass
	public static void stopSearchService() {
		searchService.stop(0);
	}

	@After
	public void stopRecorders() {
		recorders.forEach(server -> server.stop(0));
	}

	@Test
	public void setUpRefusesMissingOrEmptyUrl() {
		for (String url : Arrays.asList(null, "")) {
			OpenStreetMapRuntimeException e = assertThrows(OpenStreetMapRuntimeException.class,
					() -> new OpenStreetMapEnricher().setUp(new RunEnricher.SetupInfo(url, Arrays.asList(ALL_INPUTS))));
			// Both the null and the empty URL must give the same message constant.
			assertEquals(OpenStreetMapRuntimeException.URL_MANDATORY_PARAMETER, e.getMessage());
		}
	}

	@Test
	public void transformGeocodesEachRowInOrder() {
		OpenStreetMapEnricher enricher = enricher(searchUrl, ALL_INPUTS);
		List<IDataRow> out = enricher.transform(Arrays.asList(
				row("5 Avenue Anatole France", "75007", "Paris", "France"),
				row("Rue Sainte-Catherine", "33000", "Bordeaux", "France")));
		enricher.tearDown();

		assertEquals(2, out.size());
		// The expected values are the process code, then OUT_FIELDS in order, so OUT_TOWN is ""
		// and OUT_COUNTY is "Paris" here.
		assertRow(out.get(0), "OK", "Tour Eiffel, 5, Avenue Anatole France, Paris, Île-de-France, 75007, France",
				"48.8582599", "2.2945006", "5", "Avenue Anatole France", "Paris", "", "Paris", "Île-de-France", "75007",
				"France", "fr");
		// No road: OUT_ROAD falls back to the pedestrian street.
		assertRow(out.get(1), "OK", "Rue Sainte-Catherine, Bordeaux, Gironde, Nouvelle-Aquitaine, 33000, France",
				"44.8406185", "-0.5737396", "", "Rue Sainte-Catherine", "Bordeaux", "", "Gironde", "Nouvelle-Aquitaine",
				"33000", "France", "fr");
	}

	@Test
	public void queryJoinsMappedFieldsInOrder() throws IOException {
		// This test looks only at the sent queries, so an empty JSON array is enough as the
		// answer.
		String url = recorder("[]");
		IDataRow input = row("1 Pariser Platz", "10117", "Berlin", "Deutschland");
		enricher(url, ALL_INPUTS).transformOneRow(input);
		// With only the address line and country mapped, the postal code and city held by the same
		// row must be left out of q.
		enricher(url, IN_ADDRESSLINE, IN_COUNTRY).transformOneRow(input);

		assertTrue(queries.get(0).endsWith("&format=json&limit=1&addressdetails=1"));
		assertEquals("1 Pariser Platz, 10117, Berlin, Deutschland", sentQ(queries.get(0)));
		assertEquals("1 Pariser Platz, Deutschland", sentQ(queries.get(1)));
	}

	@Test
	public void processCodesForBlankUnknownAndMalformed() throws IOException {
		// The fixed answer has display_name and a numeric lat but no lon and no address object.
		OpenStreetMapEnricher malformed = enricher(recorder("[{\"display_name\":\"x\",\"lat\":48.8}]"), ALL_INPUTS);
		// Blank, empty, null and tab-only values count as empty input. All twelve expected values
		// are null, which assertRow reads as "", and the next line checks that no request was
		// sent.
		assertRow(malformed.transformOneRow(row(" ", "", null, "\t")), "EMPTY_INPUT", new String[12]);
		assertTrue(queries.isEmpty());
		assertEquals("MALFORMED_RESPONSE",
				malformed.transformOneRow(row("Champ de Mars", null, null, null)).getValue(OUT_PROCESS_CODE));

		// The test expects the shared service to find no place holding every word of this query,
		// which gives EMPTY_RESPONSE with all outputs empty.
		assertRow(enricher(searchUrl, ALL_INPUTS).transformOneRow(row("12 Nowhere Lane", "99999", "Atlantis", null)),
				"EMPTY_RESPONSE", new String[12]);
	}

	@Test
	public void tearDownClosesTheClient() {
		OpenStreetMapEnricher enricher = enricher(searchUrl, ALL_INPUTS);
		enricher.tearDown();
		// Only RuntimeException or a subclass of it is required, not a particular type.
		assertThrows(RuntimeException.class, () -> enricher.transformOneRow(row("Pariser Platz", null, "Berlin", null)));
	}

	private static OpenStreetMapEnricher enricher(String url, String... mappedFields) {
		OpenStreetMapEnricher enricher = new OpenStreetMapEnricher();
		enricher.setUp(new RunEnricher.SetupInfo(url, Arrays.asList(mappedFields)));
		return enricher;
	}

	private static IDataRow row(String... values) {
		DataRow row = new DataRow();
		// More than four values would overrun ALL_INPUTS. With fewer values the later input fields
		// stay unset, so getValue returns null for them.
		for (int i = 0; i < values.length; i++) {
			row.setValue(ALL_INPUTS[i], values[i]);
		}
		return row;
	}

	/** Checks the process code and the OUT_FIELDS in their order; a null expected value means "". */
	private static void assertRow(IDataRow row, String code, String... expected) {
		assertEquals(code, row.getValue(OUT_PROCESS_CODE));
		for (int i = 0; i < OUT_FIELDS.length; i++) {
			// The field name as the assertion message shows which output differed.
			assertEquals(OUT_FIELDS[i], expected[i] == null ? "" : expected[i], row.getValue(OUT_FIELDS[i]));
		}
	}

	/** Starts a search service that records each query string and always gives the same answer. */
	private String recorder(String answer) throws IOException {
		// Binds to loopback on a free port, and a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The raw query is still percent-encoded, and sentQ decodes it.
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Registering the server lets stopRecorders stop it even when an assertion fails.
		recorders.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/search";
	}

	private static String sentQ(String rawQuery) {
		// Takes the text between "q=" and the first '&', so q must come first and be followed by
		// another parameter. For example, "q=1+Pariser+Platz%2C+10117&format=json" decodes to "1
		// Pariser Platz, 10117".
		return URLDecoder.decode(rawQuery.substring("q=".length(), rawQuery.indexOf('&')), StandardCharsets.UTF_8);
	}
}
