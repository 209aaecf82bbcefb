package com.solraria.kaas.ble;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.joda.time.DateTime;

public final class Utils {

    private Utils() {
    }

    /**
     * The time from start to end as minutes, seconds and milliseconds, e.g. "01:02.345".
     */
    public static String parseToIntervalTime(DateTime start, DateTime end) {
        long millis = end.getMillis() - start.getMillis();
        return String.format(Locale.US, "%02d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000);
    }

    /**
     * The first four bytes as an unsigned big-endian number.
     */
    public static long uint32(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt() & 0xffffffffL;
    }
}
