package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Alone in its JVM, so that no controller of the test's own keeps traffic on the bus. */
class RS4ControllerGUIExitTest {

    @Test
    void exitClosesTheWindowAndTheProgramEnds() throws Exception {
        Process probe = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExitProbe.class.getName()).inheritIO().start();
        try {
            assertTrue(probe.waitFor(30, TimeUnit.SECONDS), "the program ended");
            assertEquals(0, probe.exitValue());
        } finally {
            probe.destroyForcibly();
        }
    }

    /** The window in a JVM of its own, with Exit pressed once it shows. */
    public static class ExitProbe {
        public static void main(String[] args) {
            Thread presser = new Thread(() -> {
                BusTap.await(() -> RS4ControllerGUITest.window() != null, "the window");
                RS4ControllerGUITest.act(() -> RS4ControllerGUITest.button("Exit").fire());
            });
            presser.setDaemon(true);
            presser.start();
            RS4ControllerGUI.main(args);
        }
    }
}
