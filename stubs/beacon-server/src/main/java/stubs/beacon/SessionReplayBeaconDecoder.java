package stubs.beacon;

import com.dynatrace.protocols.mobile.sessionreplay.tags.Tag;
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the Session Replay beacons (binary, tag-length-value, read with the beacon protocol stand-in). A piece
 * of data split over several beacons is put back together: the beacon that completes it carries one record with
 * the whole payload ("json", "metrics", or "image" in Base64); the other parts carry none.
 */
public class SessionReplayBeaconDecoder implements BeaconDecoder {

	private final Map<String, List<TaggedBeaconReader.Beacon>> parts = new LinkedHashMap<>();

	@Override
	public boolean accepts(Map<String, String> query, String contentType) {
		return "m".equals(query.get("type")) && "application/octet-stream".equals(contentType);
	}

	@Override
	public synchronized Beacon decode(Map<String, String> query, byte[] body) {
		final TaggedBeaconReader.Beacon beacon = TaggedBeaconReader.read(body);
		final Map<String, String> header = new LinkedHashMap<>(query);
		header.put("dataType", beacon.getType().name());
		put(header, "visitorId", beacon.getVisitorId());
		put(header, "visitId", beacon.getVisitId());
		put(header, "startTime", beacon.getStartTime());
		put(header, "endTime", beacon.getEndTime());
		put(header, "imageId", beacon.getImageId());
		put(header, "reason", beacon.getReason());
		header.put("part", (beacon.getPartIndex() + 1) + "/" + beacon.getPartCount());

		final String key = header.get("dataType") + '|' + header.get("visitId") + '|' + header.get("imageId") + '|'
				+ header.get("startTime") + '|' + header.get("endTime");
		final List<TaggedBeaconReader.Beacon> received = parts.computeIfAbsent(key, k -> new ArrayList<>());
		received.add(beacon);
		final List<Map<String, String>> records = new ArrayList<>();
		final byte[] payload = TaggedBeaconReader.join(received);
		if (payload != null) {
			parts.remove(key);
			final Map<String, String> record = new LinkedHashMap<>(header);
			record.remove("part");
			switch (beacon.getType()) {
				case IMAGE:
					record.put("image", Base64.getEncoder().encodeToString(payload));
					break;
				case SELF_MONITORING:
					record.put("metrics", new String(payload, StandardCharsets.UTF_8));
					break;
				default:
					if (beacon.tags.containsKey(Tag.PAYLOAD)) {
						record.put("json", new String(payload, StandardCharsets.UTF_8));
					}
			}
			records.add(record);
		}
		return new Beacon("replay", header, records);
	}

	private static void put(Map<String, String> map, String key, Object value) {
		if (value != null) {
			map.put(key, String.valueOf(value));
		}
	}
}
