package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;
import com.drarara.engine.plugins.openstreetmap.IOpenStreetMapFields;
import com.drarara.engine.plugins.openstreetmap.OpenStreetMapEnricher;

/**
 * Stand-in for the engine's part that runs the plug-in: reads tab-separated rows whose header names
 * the mapped input fields, runs OpenStreetMapEnricher over them (setUp, transform, tearDown) and
 * prints the output rows tab-separated under a header of their field names.
 * Usage: RunEnricher &lt;url&gt; [input.tsv], standard input when no file is given.
 */
public final class RunEnricher {

	/** The setup info the engine hands to setUp: the URL parameter and the mapped input fields. */
	public static class SetupInfo implements IRowTransformerSetupInfo {
		private final String url;
		private final Collection<String> mappedInputFields;

		public SetupInfo(String url, Collection<String> mappedInputFields) {
			this.url = url;
			this.mappedInputFields = mappedInputFields;
		}

		@Override
		public Object getParameter(String name) {
			return IOpenStreetMapFields.PARAM_OPENSTREETMAP_URL.equals(name) ? url : null;
		}

		@Override
		public boolean isMappedInputField(String fieldName) {
			return mappedInputFields.contains(fieldName);
		}
	}

	private RunEnricher() {
	}

	public static void main(String[] args) throws IOException {
		final BufferedReader reader = args.length > 1
				? Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)
				: new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		final List<String> header = Arrays.asList(reader.readLine().split("\t", -1));
		final List<IDataRow> rows = new ArrayList<>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			final String[] values = line.split("\t", -1);
			final DataRow row = new DataRow();
			for (int i = 0; i < header.size(); i++) {
				row.setValue(header.get(i), i < values.length ? values[i] : "");
			}
			rows.add(row);
		}
		reader.close();

		final OpenStreetMapEnricher enricher = new OpenStreetMapEnricher();
		enricher.setUp(new SetupInfo(args[0], header));
		try {
			final List<IDataRow> output = enricher.transform(rows);
			if (!output.isEmpty()) {
				System.out.println(String.join("\t", ((DataRow) output.get(0)).getFieldNames()));
			}
			for (IDataRow row : output) {
				final List<String> values = new ArrayList<>();
				for (String field : ((DataRow) row).getFieldNames()) {
					values.add(String.valueOf(row.getValue(field)));
				}
				System.out.println(String.join("\t", values));
			}
		} finally {
			enricher.tearDown();
		}
	}
}
