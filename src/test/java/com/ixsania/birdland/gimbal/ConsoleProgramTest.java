package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The modes that MainTask, RS4Controller and RS4ControllerV2 each read from their input. */
abstract class ConsoleProgramTest {

    static BusTap bus;

    @BeforeAll
    static void joinBus() throws Exception {
        bus = new BusTap();
    }

    /** Runs the program's main. */
    abstract void main();

    /** The bytes with which the program sends focus position 1000. */
    abstract String focus1000();

    @Test
    void positionModeMovesTheGimbalAndQueryModePrintsItsYaw() {
        BusTap.run(this::main, "0\n10,20,30\n");
        bus.awaitSent("0E:00:64:00:C8:00:2C:01:01:");
        assertTrue(BusTap.run(this::main, "4\n1\n").contains("Current gimbal pose: 10.0"));
    }

    @Test
    void speedModeSendsTheSpeeds() {
        BusTap.run(this::main, "1\n5,6,7\n");
        bus.awaitSent("0E:01:32:00:3C:00:46:00:80:");
    }

    @Test
    void focusModeSendsThePosition() {
        BusTap.run(this::main, "2\n1000\n");
        bus.awaitSent(focus1000());
    }

    @Test
    void inputOutOfBoundsOrShortIsRefused() {
        String printed = BusTap.run(this::main, "0\n200,0,0\n1,2\n");
        assertTrue(printed.contains("Values out of bound"), printed);
        assertTrue(printed.contains("Not enough values"), printed);
        assertTrue(BusTap.run(this::main, "2\n4097\n").contains("Values out of bound"));
    }

    @Test
    void loggingModeWritesYawPitchRollFocusRows() throws Exception {
        BusTap.run(this::main, "0\n10,20,30\n");
        BusTap.sleep(500);
        List<String> rows = BusTap.runLogging(this::main);
        assertTrue(rows.get(rows.size() - 1).startsWith("10,30,20,"), rows.toString());
    }

    @Test
    void playbackModeSendsTheLoggedPosesThenHome() throws Exception {
        Files.writeString(Path.of("dji.log"), "7,8,9,300\n");
        String printed = BusTap.run(this::main, "5\n");
        // yaw 7, roll 9, pitch 8: the log's columns are yaw, pitch, roll
        bus.awaitSent("0E:00:46:00:5A:00:50:00:01:");
        bus.awaitSent("0E:00:00:00:00:00:00:00:01:");
        assertTrue(printed.contains("Playback complete"), printed);
    }
}
