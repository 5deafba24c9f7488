package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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
        run(this::main, "0\n10,20,30\n");
        bus.awaitSent("0E:00:64:00:C8:00:2C:01:01:");
        assertTrue(run(this::main, "4\n1\n").contains("Current gimbal pose: 10.0"));
    }

    @Test
    void speedModeSendsTheSpeeds() {
        run(this::main, "1\n5,6,7\n");
        bus.awaitSent("0E:01:32:00:3C:00:46:00:80:");
    }

    @Test
    void focusModeSendsThePosition() {
        run(this::main, "2\n1000\n");
        bus.awaitSent(focus1000());
    }

    @Test
    void inputOutOfBoundsOrShortIsRefused() {
        String printed = run(this::main, "0\n200,0,0\n1,2\n");
        assertTrue(printed.contains("Values out of bound"), printed);
        assertTrue(printed.contains("Not enough values"), printed);
        assertTrue(run(this::main, "2\n4097\n").contains("Values out of bound"));
    }

    @Test
    void loggingModeWritesYawPitchRollFocusRows() throws Exception {
        run(this::main, "0\n10,20,30\n");
        BusTap.sleep(500);
        List<String> rows = runLogging(this::main);
        assertTrue(rows.get(rows.size() - 1).startsWith("10,30,20,"), rows.toString());
    }

    @Test
    void playbackModeSendsTheLoggedPosesThenHome() throws Exception {
        Files.deleteIfExists(Path.of("dji.log"));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run(this::main, "5\n"), "playback without dji.log ends");
        Files.writeString(Path.of("dji.log"), "7,8,9,300\n");
        String printed = run(this::main, "5\n");
        // yaw 7, roll 9, pitch 8: the log's columns are yaw, pitch, roll
        bus.awaitSent("0E:00:46:00:5A:00:50:00:01:");
        bus.awaitSent("0E:00:00:00:00:00:00:00:01:");
        assertTrue(printed.contains("Playback complete"), printed);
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
        BusTap.await(() -> Files.exists(log) && rows(log).size() >= 2, "two rows in dji.log");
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
