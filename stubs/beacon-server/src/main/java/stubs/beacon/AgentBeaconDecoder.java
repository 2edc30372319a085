package stubs.beacon;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the agent's beacons (query type=m): UTF-8 text whose first line is the basic data and
 * each further line one event, all in URL-query form (key=value&amp;...).
 */
public class AgentBeaconDecoder implements BeaconDecoder {

	@Override
	public boolean accepts(Map<String, String> query, String contentType) {
		return "m".equals(query.get("type"));
	}

	@Override
	public Beacon decode(Map<String, String> query, byte[] body) {
		final String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
		final List<Map<String, String>> events = new ArrayList<>();
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].isEmpty()) {
				events.add(parseQuery(lines[i]));
			}
		}
		return new Beacon("agent", parseQuery(lines[0]), events);
	}

	/**
	 * @return the decoded fields of a URL query, in their order
	 */
	public static Map<String, String> parseQuery(String query) {
		final Map<String, String> fields = new LinkedHashMap<>();
		if (query == null) {
			return fields;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			final int eq = pair.indexOf('=');
			final String key = eq < 0 ? pair : pair.substring(0, eq);
			final String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}
}
