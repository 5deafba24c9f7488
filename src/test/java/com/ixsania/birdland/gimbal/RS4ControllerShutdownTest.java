/*
 * Shuts down the shared controller and checks that its reading loop ends rather than reporting the
 * closed channel over and over, and that later sends report failure. errorsOnWaking, which
 * RS4ControllerCloseTest also uses, writes one 0x222 frame from a BusTap and collects System.err
 * for a second.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import tel.schich.javacan.CanFrame;

class RS4ControllerShutdownTest {

    @Test
    void shutdownClosesTheChannelAndEndsTheReadingLoop() throws Exception {
        RS4ControllerInterface controller = RS4ControllerInterface.getInstance();
        BusTap bus = new BusTap();
        assertFalse(controller.isShutdown());
        controller.shutdown();
        assertTrue(controller.isShutdown());

        String errors = errorsOnWaking(bus);
        assertTrue(errors.split("ClosedChannelException").length <= 2, errors);
        // After shutdown, setPose must print the not-sent notice and return normally, since an
        // exception would escape Printed.during.
        assertTrue(Printed.during(() -> controller.setPose(1, 2, 3)).contains("Message NOT sent"));
    }

    /** What System.err gets within a second of a frame that wakes the read that was waiting when the channel closed. */
    static String errorsOnWaking(BusTap bus) throws IOException {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            // The frame wakes a read still blocked on the closed channel, so whatever it reports
            // arrives within the wait.
            bus.channel.write(CanFrame.create(0x222, (byte) 0, new byte[] {0x01}));
            BusTap.sleep(1000);
        } finally {
            System.setErr(err);
        }
        return errors.toString();
    }
}
