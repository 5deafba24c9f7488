/*
 * Opens a second raw channel on can0 whose daemon thread appends each byte of every 0x223 frame to
 * one buffer as two upper-case hex digits and a ':', so a test can match a sent message as a
 * substring even when it spans several frames. awaitSent and timesSent read that buffer from the
 * test thread. await polls any condition every 50 ms for up to 10 s, then asserts it.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import tel.schich.javacan.CanChannels;
import tel.schich.javacan.CanFrame;
import tel.schich.javacan.NetworkDevice;
import tel.schich.javacan.RawCanChannel;

/** A second member on can0 that keeps the bytes of every 0x223 frame as "AA:1A:00:..." text. */
class BusTap {

    final RawCanChannel channel;
    /**
     * A StringBuffer, because the reader thread appends while test threads read; nothing clears
     * it, so earlier sends stay matchable.
     */
    private final StringBuffer sent = new StringBuffer();

    BusTap() throws IOException {
        channel = CanChannels.newRawChannel(NetworkDevice.lookup("can0"));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    CanFrame frame = channel.read();
                    byte[] data = new byte[frame.getDataLength()];
                    frame.getData(data, 0, data.length);
                    // Frames with other ids are still read, but the id check in the loop condition
                    // stops them adding anything.
                    for (int i = 0; frame.getId() == 0x223 && i < data.length; i++) {
                        sent.append(String.format("%02X:", data[i]));
                    }
                }
            } catch (IOException e) {
                // the channel closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits until a controller has sent these bytes, e.g. "0E:01:32:00". */
    void awaitSent(String hex) {
        await(() -> sent.toString().contains(hex), "sent on can0: " + hex);
    }

    /** How many times a controller has sent these bytes. */
    int timesSent(String hex) {
        // A limit of -1 keeps trailing empty parts, so n separate occurrences give n+1 parts: "A:"
        // in "A:B:A:" gives "", "B:", "" and so 2.
        return sent.toString().split(hex, -1).length - 1;
    }

    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "waited for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
