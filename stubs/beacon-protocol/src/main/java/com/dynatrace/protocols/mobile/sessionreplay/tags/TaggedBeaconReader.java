package com.dynatrace.protocols.mobile.sessionreplay.tags;

import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType;
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the beacon protocol library: reads the beacons written by {@link TaggedBeaconBuilder}
 * (what a beacon server does). {@link #read} decodes one beacon; {@link #join} puts the payload of the parts of one
 * piece of data back together.
 */
public final class TaggedBeaconReader {

    /** One decoded beacon. Fields that the beacon does not carry are null. */
    public static final class Beacon {
        public final Map<Tag, byte[]> tags = new EnumMap<>(Tag.class);

        public BeaconDataType getType() { return BeaconDataType.values()[tags.get(Tag.TYPE)[0]]; }
        public String getVisitorId() { return string(Tag.VISITOR_ID); }
        public String getVisitId() { return string(Tag.VISIT_ID); }
        public String getImageId() { return string(Tag.IMAGE_ID); }
        public Long getStartTime() { return tags.containsKey(Tag.START_TIME) ? ByteBuffer.wrap(tags.get(Tag.START_TIME)).getLong() : null; }
        public Long getEndTime() { return tags.containsKey(Tag.END_TIME) ? ByteBuffer.wrap(tags.get(Tag.END_TIME)).getLong() : null; }
        public Short getDataVersion() { return tags.containsKey(Tag.DATA_VERSION) ? ByteBuffer.wrap(tags.get(Tag.DATA_VERSION)).getShort() : null; }
        public ReasonTag getReason() { return tags.containsKey(Tag.REASON) ? ReasonTag.values()[tags.get(Tag.REASON)[0]] : null; }
        public int getPartIndex() { return ByteBuffer.wrap(tags.get(Tag.PART_INDEX)).getInt(); }
        public int getPartCount() { return ByteBuffer.wrap(tags.get(Tag.PART_COUNT)).getInt(); }
        public byte[] getPayload() { return tags.getOrDefault(Tag.PAYLOAD, new byte[0]); }

        private String string(Tag tag) {
            byte[] value = tags.get(tag);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    private TaggedBeaconReader() {
    }

    public static Beacon read(byte[] data) {
        if (data.length < 4 || !Arrays.equals(Arrays.copyOf(data, 4), TaggedBeaconBuilder.MAGIC)) {
            throw new IllegalArgumentException("not a Session Replay beacon");
        }
        Beacon beacon = new Beacon();
        ByteBuffer in = ByteBuffer.wrap(data, 4, data.length - 4);
        while (in.hasRemaining()) {
            Tag tag = Tag.of(in.get() & 0xff);
            byte[] value = new byte[in.getInt()];
            in.get(value);
            beacon.tags.put(tag, value);
        }
        return beacon;
    }

    /** The payload of all parts (in any order) of one piece of data; null while parts are missing. */
    public static byte[] join(List<Beacon> parts) {
        if (parts.isEmpty() || parts.size() != parts.get(0).getPartCount()) {
            return null;
        }
        Beacon[] ordered = new Beacon[parts.size()];
        for (Beacon part : parts) {
            ordered[part.getPartIndex()] = part;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Beacon part : ordered) {
            if (part == null) {
                return null;
            }
            out.writeBytes(part.getPayload());
        }
        return out.toByteArray();
    }
}
