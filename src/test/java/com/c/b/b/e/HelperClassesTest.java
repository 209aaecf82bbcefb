/*
 * Pins the results of several helper calls on small fixed inputs, including a null input, no
 * match, a stream whose reads throw and an empty pattern array.
 */
package com.c.b.b.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.a.b.CommandEncoder;
import com.c.b.b.CharShuffler;
import com.c.b.b.e.b.StringMatcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The helper classes run as written.
 */
public class HelperClassesTest {

    @Test
    public void helperCallsGiveTheirDocumentedResults() {
        // bits 0, 1 and 3 of 0b1011 are set: a, b, d take the front slots, g overflows into slot 3
        assertArrayEquals("abdgcef".toCharArray(), CommandEncoder.encode(0b1011L, "abcdefg".toCharArray(), 1));
        // CharShuffler must give the same output as CommandEncoder for the same inputs.
        assertArrayEquals("abdgcef".toCharArray(), CharShuffler.shuffle(0b1011L, "abcdefg".toCharArray(), 1));

        // 3138 is ('a' << 5) ^ 'b': 97·32 = 3104, and 3104 XOR 98 = 3138, the same value as ab
        // below.
        assertEquals(3138L, SequenceMatcher.hash("ab"));
        assertEquals(0L, SequenceMatcher.hash(null));
        long ab = ('a' << 5) ^ 'b';
        // ab sits at indices 1 and 2 of the table, and the call must return 2.
        assertEquals(2, SequenceMatcher.find("ab", 5, 0x3fffffffL, new long[]{1L, ab, ab}));
        assertEquals(0, SequenceMatcher.find("zz", 5, 0x3fffffffL, new long[]{ab}));
        // The single entry shifts 'x' by 10 bits, one 5-bit step beyond ab, to cover the three
        // characters in the stream.
        assertEquals(1, SequenceMatcher.readMatch(
                new BufferedInputStream(new ByteArrayInputStream("xab".getBytes())), new long[]{('x' << 10) ^ ab}));

        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        // Every read throws, and readMatch must still return 0 rather than pass the IOException
        // on.
        assertEquals(0, SequenceMatcher.readMatch(new BufferedInputStream(failing), new long[]{ab}));

        // lock occurs inside unlock, so the call returns 1; an empty array gives 0.
        assertEquals(1, StringMatcher.containsAny("unlock door", new String[]{"trunk", "lock"}));
        assertEquals(0, StringMatcher.containsAny("unlock door", new String[]{}));
        // The map's entries must be 1 for reactivex and 3 for getState_2.
        assertEquals(0, EnumSwitchMaps.syncSwitchMap[values.sync.reactivex.ordinal()] - 1);
        assertEquals(3, EnumSwitchMaps.syncSwitchMap[values.sync.getState_2.ordinal()]);
    }
}
