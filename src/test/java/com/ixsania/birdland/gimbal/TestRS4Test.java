/*
 * Starts TestRS4's main on a daemon thread and waits, up to 10 s each, for the shared
 * RS4Controller to read back yaw 0 and then yaw 45.
 */
package com.ixsania.birdland.gimbal;

import org.junit.jupiter.api.Test;

class TestRS4Test {

    @Test
    void sequenceMovesTheGimbalAndReadsThePoseBack() {
        Thread sequence = new Thread(() -> TestRS4.main(new String[0]));
        sequence.setDaemon(true);
        sequence.start();
        RS4Controller controller = RS4Controller.getInstance();
        BusTap.await(() -> controller.getYaw() == 0, "yaw 0 read back");
        BusTap.await(() -> controller.getYaw() == 45, "yaw 45 read back");
    }
}
