package stubs.beacon;

import java.util.List;
import java.util.Map;

/**
 * A decoded beacon: its kind, the data of its header and its records, each a map of fields.
 */
public final class Beacon {

	public final String kind;
	public final Map<String, String> header;
	public final List<Map<String, String>> records;

	public Beacon(String kind, Map<String, String> header, List<Map<String, String>> records) {
		this.kind = kind;
		this.header = header;
		this.records = records;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(kind).append(' ').append(header);
		for (Map<String, String> record : records) {
			sb.append("\n  ").append(record);
		}
		return sb.toString();
	}
}
