/*
 * Checks PackManager's CRC-8 against a known value and how many packs two inputs give.
 */
package com.lanrivex.libs.oneshot.smart;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PackManagerTest {

    @Test
    public void packsCarryTheOneWireCrc8() {
        PackManager manager = new PackManager(new ConfigProperty());
        // 0xA1 is the standard check value of the 1-Wire (Maxim) CRC-8 over the ASCII digits 1 to
        // 9.
        assertEquals((byte) 0xA1, manager.calCRC8("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        List<String> packs = manager.preparePacks(Arrays.asList("home-pass".getBytes(StandardCharsets.US_ASCII), new byte[]{1}));
        assertEquals(1, packs.size());
    }
}
