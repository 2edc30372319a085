package com.dynatrace.protocols.mobile.sessionreplay.tags;

import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType;
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.CannotSplitSelfMonitoringBeaconsException;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidTypeException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the beacon protocol library: builds the binary beacons of one piece of Session Replay data
 * (format in {@link Tag}). The payload (JSON, image bytes or self-monitoring metrics) is split over as many beacons
 * as needed so that no beacon exceeds the maximum size; each part carries the header tags plus its index and the
 * part count. Self-monitoring data is never split. {@link TaggedBeaconReader} reads the beacons back.
 */
public class TaggedBeaconBuilder {
    static final byte[] MAGIC = {'S', 'R', 'B', 1};
    private static final int ENTRY_OVERHEAD = 5;

    private BeaconDataType type;
    private String visitorId;
    private String visitId;
    private Long startTime;
    private Long endTime;
    private Short dataVersion;
    private String imageId;
    private ReasonTag reason;
    private byte[] payload;
    private int maxBeaconSize = Integer.MAX_VALUE;

    public TaggedBeaconBuilder withType(BeaconDataType type) { this.type = type; return this; }
    public TaggedBeaconBuilder withVisitorId(String visitorId) { this.visitorId = visitorId; return this; }
    public TaggedBeaconBuilder withVisitId(String visitId) { this.visitId = visitId; return this; }
    public TaggedBeaconBuilder withStartTime(long startTime) { this.startTime = startTime; return this; }
    public TaggedBeaconBuilder withEndTime(long endTime) { this.endTime = endTime; return this; }
    public TaggedBeaconBuilder withDataVersion(short dataVersion) { this.dataVersion = dataVersion; return this; }
    public TaggedBeaconBuilder withImageId(String imageId) { this.imageId = imageId; return this; }
    public TaggedBeaconBuilder withReason(ReasonTag reason) { this.reason = reason; return this; }
    public TaggedBeaconBuilder withMaxBeaconSizeInB(int maxBeaconSize) { this.maxBeaconSize = maxBeaconSize; return this; }
    public TaggedBeaconBuilder withImage(byte[] image) { this.payload = image; return this; }

    public TaggedBeaconBuilder withJson(String json) {
        this.payload = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public TaggedBeaconBuilder withFullSessionMetrics(String metrics) {
        return withJson(metrics);
    }

    public List<byte[]> build() {
        if (type == null) {
            throw new InvalidTypeException("no beacon type");
        }
        Map<Tag, byte[]> header = new LinkedHashMap<>();
        header.put(Tag.TYPE, new byte[]{(byte) type.ordinal()});
        if (type == BeaconDataType.SELF_MONITORING) {
            require(payload != null && payload.length > 0, "self-monitoring metrics");
        } else {
            require(visitorId != null && visitId != null && startTime != null && endTime != null, "visit and time span");
            header.put(Tag.VISITOR_ID, utf8(visitorId));
            header.put(Tag.VISIT_ID, utf8(visitId));
            header.put(Tag.START_TIME, ByteBuffer.allocate(8).putLong(startTime).array());
            header.put(Tag.END_TIME, ByteBuffer.allocate(8).putLong(endTime).array());
            switch (type) {
                case JSON:
                    require(payload != null && payload.length > 0, "json");
                    break;
                case IMAGE:
                    require(payload != null && payload.length > 0 && imageId != null, "image and image id");
                    header.put(Tag.IMAGE_ID, utf8(imageId));
                    break;
                case REASON:
                    require(reason != null, "reason");
                    header.put(Tag.REASON, new byte[]{(byte) reason.ordinal()});
                    payload = null;
                    break;
                default:
                    break;
            }
        }
        if (dataVersion != null) {
            header.put(Tag.DATA_VERSION, ByteBuffer.allocate(2).putShort(dataVersion).array());
        }
        int headerSize = MAGIC.length + 2 * (ENTRY_OVERHEAD + 4) + ENTRY_OVERHEAD;
        for (byte[] value : header.values()) {
            headerSize += ENTRY_OVERHEAD + value.length;
        }
        int total = payload == null ? 0 : payload.length;
        int room = maxBeaconSize - headerSize;
        if (total > room && type == BeaconDataType.SELF_MONITORING) {
            throw new CannotSplitSelfMonitoringBeaconsException(total + " bytes of metrics exceed the beacon size");
        }
        if (room <= 0) {
            throw new InvalidSerializationDataException("maximum beacon size " + maxBeaconSize + " is too small");
        }
        int count = Math.max(1, (total + room - 1) / room);
        List<byte[]> beacons = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(MAGIC);
            header.forEach((tag, value) -> write(out, tag, value));
            write(out, Tag.PART_INDEX, ByteBuffer.allocate(4).putInt(i).array());
            write(out, Tag.PART_COUNT, ByteBuffer.allocate(4).putInt(count).array());
            if (payload != null) {
                write(out, Tag.PAYLOAD, Arrays.copyOfRange(payload, i * room, Math.min(total, (i + 1) * room)));
            }
            beacons.add(out.toByteArray());
        }
        return beacons;
    }

    private static void require(boolean present, String what) {
        if (!present) {
            throw new InvalidSerializationDataException("missing " + what);
        }
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static void write(ByteArrayOutputStream out, Tag tag, byte[] value) {
        out.write(tag.code);
        out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
        out.writeBytes(value);
    }
}
