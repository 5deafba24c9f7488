/*
 * Runs the console-mode tests from ConsoleProgramTest against MainTask, whose focus command is
 * 0E:12 with 1000 as E8:03. A further test runs MainTask in a JVM of its own and checks that a bus
 * that cannot be reached ends it with status 1.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MainTaskTest extends ConsoleProgramTest {

    @Override
    void main() {
        MainTask.main(new String[0]);
    }

    @Override
    String focus1000() {
        return "0E:12:01:00:02:E8:03:";
    }

    @Test
    void withoutTheStandInTheProgramSaysSoAndEnds() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MainTask.class.getName());
        builder.environment().put("CAN0_STUB_PORT", "9"); // nothing answers there
        builder.redirectErrorStream(true);
        Process program = builder.start();
        // A bounded wait, so a program that hangs instead of exiting fails the test rather than
        // stalling it.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, program.exitValue());
        assertTrue(new String(program.getInputStream().readAllBytes()).contains("Error initializing CAN bus"));
    }
}
