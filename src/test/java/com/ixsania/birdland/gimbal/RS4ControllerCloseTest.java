package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** In a JVM of its own, as RS4ControllerShutdownTest shuts the same controller down. */
class RS4ControllerCloseTest {

    @Test
    void closeEndsTheReadingLoop() throws Exception {
        RS4ControllerInterface controller = RS4ControllerInterface.getInstance();
        BusTap bus = new BusTap();
        controller.close();
        String errors = RS4ControllerShutdownTest.errorsOnWaking(bus);
        assertTrue(errors.split("ClosedChannelException").length <= 2, "one error, not a loop of them");
    }
}
