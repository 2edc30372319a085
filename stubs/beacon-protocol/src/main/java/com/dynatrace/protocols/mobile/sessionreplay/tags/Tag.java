package com.dynatrace.protocols.mobile.sessionreplay.tags;

/**
 * Stand-in for the beacon protocol library. A beacon is the magic bytes "SRB", a format version byte and then a
 * sequence of tag-length-value entries: one tag byte, a 4-byte big-endian length and the value bytes.
 * Strings are UTF-8, numbers big-endian.
 */
public enum Tag {
    TYPE(1), VISITOR_ID(2), VISIT_ID(3), START_TIME(4), END_TIME(5), DATA_VERSION(6), IMAGE_ID(7), REASON(8),
    PART_INDEX(9), PART_COUNT(10), PAYLOAD(11);

    public final int code;

    Tag(int code) {
        this.code = code;
    }

    static Tag of(int code) {
        for (Tag tag : values()) {
            if (tag.code == code) {
                return tag;
            }
        }
        throw new IllegalArgumentException("unknown tag " + code);
    }
}
