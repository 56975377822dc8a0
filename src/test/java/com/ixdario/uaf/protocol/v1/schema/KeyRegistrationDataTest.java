/*
 * Builds a KRD and re-encodes its TLV with an unknown tag and an extra uvi entry in front. It then
 * checks that parseTLVBytes skips the unknown tag and keeps the first uvi it meets.
 */
package com.ixdario.uaf.protocol.v1.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class KeyRegistrationDataTest {

    @Test
    public void krdWithUnknownTagAndSecondUviParses() {
        KeyRegistrationData krd = new KeyRegistrationData();
        krd.setAAID("004A#0001");
        krd.setKeyID(new byte[] {9, 8, 7});
        krd.setSignCounter(5);
        krd.setRegisterCounter(6);
        krd.setPubKey(new byte[] {4, 1, 2});
        krd.setUvi(new byte[] {1, 1});
        byte[] tlv = krd.toTLVBytes();

        // an unknown tag and a second uvi (0x0104, ignored once one is set) ahead of the rest
        ByteBuffer b = ByteBuffer.allocate(tlv.length + 13).order(ByteOrder.LITTLE_ENDIAN);
        // The buffer has 13 extra bytes: the unknown entry takes 2 + 2 + 3 = 7 and the leading uvi
        // 2 + 2 + 2 = 6. The trailing uvi only replaces the 6 bytes cut from tlv. Tags and lengths
        // are written as little-endian shorts.
        b.putShort((short) 0x2F00).putShort((short) 3).put(new byte[] {1, 2, 3});
        b.putShort((short) 0x0104).putShort((short) 2).put(new byte[] {7, 7});
        b.put(tlv, 0, tlv.length - 6);       // the uvi entry of 2 + 2 + 2 bytes comes last
        b.putShort((short) 0x0104).putShort((short) 2).put(new byte[] {1, 1});

        KeyRegistrationData parsed = new KeyRegistrationData().parseTLVBytes(b.array());
        assertEquals("004A#0001", parsed.getAAID());
        assertArrayEquals(new byte[] {9, 8, 7}, parsed.getKeyID());
        assertEquals(5, parsed.getSignCounter());
        assertEquals(6, parsed.getRegisterCounter());
        assertArrayEquals(new byte[] {4, 1, 2}, parsed.getPubKey());
        // The result is 7 7 from the leading entry, not 1 1 from the later one.
        assertArrayEquals(new byte[] {7, 7}, parsed.getUvi());
    }
}
