/*
 * Drives a gimbal controller through a scripted motion sequence started from main, blocking the
 * calling thread with sleeps between commands. The constructor fetches the controller, registers a
 * shutdown hook for the scheduler, and only then runs the sequence, so construction returns only
 * after every move has been sent.
 */
package com.ixsania.birdland.gimbal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TestRS4 {
    private RS4Controller controller = null;
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private long sleepInterval = 2000;
    private int testNumber = 0;

    public TestRS4() {
        // If getInstance throws, the error is only printed and construction continues with
        // controller still null.
        try {
            this.controller = RS4Controller.getInstance();
        }
        catch (Exception e) {
            System.out.println("Failed to initialize RS4Controller.");
            e.printStackTrace();
        }

        // On JVM exit, gives the scheduler up to 5 seconds to finish and then forces it; an
        // interrupt during the wait forces it at once.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                System.out.println("Shutting down scheduler...");
                scheduler.shutdown();
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            }
            catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }));

        startTasks();
    }

    public static void main(String[] args) {
        new TestRS4();
    }

    private void startTasks() {
        runGimbalTestPattern2();
    }

    private void runGimbalTestPattern2() {
        controller.setPose(0, 0, 0);
        sleep(5000);
        controller.setPose(45, 0, 0);
        sleep(5000);
        controller.setPose(0, 0, 0);
        sleep(5000);

        // Both loops run 51 times (cnt 0 to 50 inclusive) with opposite deltas, each step followed
        // by a ping printout and a 5 s pause, about 8.5 minutes in all.
        for (int cnt = 0; cnt <= 50; cnt++) {
            controller.setDeltaPose(10f, 1f, -1f);
            System.out.println(controller.ping());
            sleep(5000);
        }
        for (int cnt = 0; cnt <= 50; cnt++) {
            controller.setDeltaPose(-10f, -1f, 1f);
            System.out.println(controller.ping());
            sleep(5000);
        }
    }

    private void runGimbalTestPattern() {
        testNumber++;
        System.out.println("Test pattern: " + testNumber + "------------------------");
        goTo(0, 0, 0, 0);
        goTo(1, 45, 0, 0);
        goTo(2, 0, 0, 0);
        goTo(3, -45, 0, 0);
        goTo(4, 0, 0, 0);
    }

    /**
     * Each step sends an absolute pose in yaw, roll, pitch order, waits 5 s, reads the pose back,
     * then waits sleepInterval (2000 ms), so a step takes about 7 s.
     */
    private void goTo(int step, float y, float r, float p) {
        System.out.println("Step: " + step + "  Moving to (y, r, p): " + y + ", " + r + ", " + p);
        this.controller.setPose(y, r, p);
        sleep(5000);
        
        System.out.println("Step: " + step + "  Received postion   : " + this.controller.getYaw() + ", " + this.controller.getRoll() + ", " + this.controller.getPitch());
        System.out.println();
        sleep(sleepInterval);

    }

    /**
     * An interrupt ends the wait early and is only printed, so the sequence carries on.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        System.out.println("Shutting down RS4Controller...");
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
        System.out.println("RS4Test shut down successfully.");
    }
}
