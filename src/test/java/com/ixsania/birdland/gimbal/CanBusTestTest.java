/*
 * Runs CanBusTest's main on its own thread while a BusTap channel writes a 0x222 frame with data
 * 12 34 every 200 ms until main returns, then requires the output to show that frame.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tel.schich.javacan.CanFrame;

class CanBusTestTest {

    @Test
    void printsTheFrameItReceives() throws Exception {
        BusTap other = new BusTap();
        String printed = Printed.during(() -> {
            Thread program = new Thread(() -> CanBusTest.main(new String[0]));
            program.start();
            try {
                while (program.isAlive()) {
                    // Resending until main ends means the test doesn't depend on when main starts
                    // reading.
                    other.channel.write(CanFrame.create(0x222, (byte) 0, new byte[] {0x12, 0x34}));
                    program.join(200);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(printed.contains("Received CAN frame: CanFrame(ID=222, FLAGS=0, LEN=2, DATA=[12, 34])"), printed);
    }
}
