package com.ixsania.birdland.gimbal;

import java.util.StringJoiner;
import java.util.zip.CRC32;

/**
 * Checksums of a message given as two-digit hex fields joined by ':', in either case, with or
 * without a trailing ':'. Results come back the same way, upper case and low byte first.
 */
public class CrcCalculator {

    /**
     * RS4Controller's polynomial and initial value, not reflected, no final XOR: "31:32:33:34:35:36:37:38:39" gives "B1:29".
     */
    public static String calcCrc16(String hexFields) {
        int crc = RS4Controller.CRC_INIT;
        for (byte b : toBytes(hexFields)) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ RS4Controller.CRC16_POLYNOMIAL : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return toHexFields(crc, 2);
    }

    /**
     * The standard CRC-32: "31:32:33:34:35:36:37:38:39" gives "26:39:F4:CB".
     */
    public static String calcCrc32(String hexFields) {
        CRC32 crc = new CRC32();
        crc.update(toBytes(hexFields));
        return toHexFields(crc.getValue(), 4);
    }

    private static byte[] toBytes(String hexFields) {
        String[] parts = hexFields.split(":");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    private static String toHexFields(long value, int count) {
        StringJoiner fields = new StringJoiner(":");
        for (int i = 0; i < count; i++) {
            fields.add(String.format("%02X", (value >> (8 * i)) & 0xFF));
        }
        return fields.toString();
    }
}
