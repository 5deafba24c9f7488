/*
 * Checks CrcCalculator against the usual check input, the nine bytes '1' to '9', and checks that
 * letter case and a trailing ':' leave the CRC-16 unchanged.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CrcCalculatorTest {

    private static final String CHECK = "31:32:33:34:35:36:37:38:39";

    @Test
    void checkValuesComeBackLowByteFirst() {
        assertEquals("B1:29", CrcCalculator.calcCrc16(CHECK));
        // The CRC-32 0xCBF43926 comes back low byte first.
        assertEquals("26:39:F4:CB", CrcCalculator.calcCrc32(CHECK));
    }

    @Test
    void headerAsSentAndAsReceivedGiveTheSameCrc16() {
        // assembleCanMsg hands over lower case with a trailing ':', validateApiCall upper case without.
        assertEquals(CrcCalculator.calcCrc16("AA:1A:00:03:00:00:00:00:0B:AC"),
                CrcCalculator.calcCrc16("aa:1a:00:03:00:00:00:00:0b:ac:"));
    }
}
