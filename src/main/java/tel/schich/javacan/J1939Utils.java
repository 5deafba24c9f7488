/*
 * Splits a raw J1939 CAN identifier into priority (bits 26–28), parameter group number (bits 8–25)
 * and source address (bits 0–7).
 */
package tel.schich.javacan;

public class J1939Utils {
    private J1939Utils() {}

    public static int parameterGroupNumberFromRawAddress(int canId) {
        return canId >>> 8 & ((1 << 18) - 1);
    }

    public static byte sourceAddressFromRawAddress(int canId) {
        return (byte) (canId & 0xFF);
    }

    public static byte priorityFromRawAddress(int canId) {
        return (byte) (canId >>> 26 & 0x7);
    }
}
