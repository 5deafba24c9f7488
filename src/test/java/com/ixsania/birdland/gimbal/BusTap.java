package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import tel.schich.javacan.CanChannels;
import tel.schich.javacan.CanFrame;
import tel.schich.javacan.NetworkDevice;
import tel.schich.javacan.RawCanChannel;

/**
 * A second member on can0 that keeps the bytes of every 0x223 frame as "AA:1A:00:..." text, and
 * the test helpers that run a console program's main on given input.
 */
class BusTap {

    final RawCanChannel channel;
    private final StringBuffer sent = new StringBuffer();

    BusTap() throws IOException {
        channel = CanChannels.newRawChannel(NetworkDevice.lookup("can0"));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    CanFrame frame = channel.read();
                    byte[] data = new byte[frame.getDataLength()];
                    frame.getData(data, 0, data.length);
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

    /** Runs main with these lines as its input, until input ends, and returns what it printed. */
    static String run(Runnable main, String input) {
        return Printed.during(() -> {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            main.run();
        });
    }

    /** Runs main in mode 3 until dji.log holds two rows, then interrupts it, and returns the rows. */
    static List<String> runLogging(Runnable main) throws Exception {
        Path log = Path.of("dji.log");
        Files.deleteIfExists(log);
        Thread program = new Thread(() -> run(main, "3\n"));
        program.start();
        await(() -> Files.exists(log) && rows(log).size() >= 2, "two rows in dji.log");
        program.interrupt();
        program.join(5000);
        return rows(log);
    }

    private static List<String> rows(Path log) {
        try {
            return Files.readAllLines(log);
        } catch (IOException e) {
            return List.of();
        }
    }
}
