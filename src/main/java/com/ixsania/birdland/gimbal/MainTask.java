package com.ixsania.birdland.gimbal;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.slf4j.LoggerFactory;

/**
 * Console entry point: reads one mode number from stdin and runs it. Most modes loop until input
 * ends or an exception escapes.
 */
public class MainTask {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(RS4ControllerV2.class);
    private static RS4Controller controller = null; // Singleton instance of the controller

    public static void main(String[] args) {

    	// Suppress all loggers by setting the root log level to OFF
        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // With the root at OFF, the logger.error calls below print nothing unless a logger is
        // given its own level.
        rootLogger.setLevel(Level.OFF);  // Turn off all logs by default

        // If getInstance throws, controller stays null and executeTask still runs, so every mode
        // that touches the controller then throws NullPointerException.
        try {
            // Initialize the RS4Controller singleton instance
            controller = RS4Controller.getInstance();  // This initializes a single instance

        } catch (Exception e) {
            logger.error("Error in main method: {}", e.getMessage(), e);
        }

        // Now execute the task
        executeTask();
    }

    // Method to handle the task execution (yaw, roll, pitch control)
    public static void executeTask() {
        // Closing this scanner also closes System.in. The handler loops run inside this block, so
        // input stays open while they run.
        try (Scanner scanner = new Scanner(System.in)) {

            // Get user input for the desired mode
            System.out.println("CommandID: ");
            // Non-numeric input throws InputMismatchException, which the catch below logs.
            int mode = scanner.nextInt(); // Present modes
            // Consumes the rest of the mode line so the handler's first nextLine reads the next
            // line.
            scanner.nextLine(); // Clear input buffer

            // Handle execution based on mode
            switch (mode) {
                case 0:
                    handlePositionControl(scanner);
                    break;
                case 1:
                    handleSpeedControl(scanner); 
                    break;
                case 2:
                    handleFocusControl(scanner); 
                    break;
                case 3:
                    logPositions(); 
                    break;
                case 4:
                	getGimbalPose(scanner);
                	break;
                case 5:
                    playbackFromLog(); 
                    break;
                default:
                    System.out.println("Invalid mode selected.");
                    break;
            }

        } catch (Exception e) {
            logger.error("Error executing task: {}", e.getMessage(), e);
        }
    }

    // Handle continuous position control input
    private static void handlePositionControl(Scanner scanner) {
        // Exits only by an exception. Examples are end of input from nextLine or a non-number from
        // parseFloat, which is not caught here.
        while (true) {
            // Get user input for position
            System.out.println("Enter a string (yaw,roll,pitch) float: ");
            String input = scanner.nextLine();
            // "10,20" yields 2 parts and is rejected. "10,20,30," still yields 3 parts, because
            // split drops trailing empty strings.
            String[] values = input.split(",");
                            
            if (values.length == 3) {
                float yaw = Float.parseFloat(values[0]);
                float roll = Float.parseFloat(values[1]);
                float pitch = Float.parseFloat(values[2]);

                // Validate values
                if (isValidPosition(yaw, roll, pitch)) {
                    controller.setPosControl(yaw, roll, pitch); // Send position control command
                } else {
                    System.out.println("Values out of bound");
                }
            } else {
                System.out.println("Not enough values");
            }
        }
    }

    // Handle continuous speed control input
    private static void handleSpeedControl(Scanner scanner) {
        while (true) {
            // Get user input for speed
            System.out.println("Enter a string (yawSpeed,rollSpeed,pitchSpeed) float: ");
            String input = scanner.nextLine();
            String[] values = input.split(",");

            if (values.length == 3) {
                float yawSpeed = Float.parseFloat(values[0]);
                float rollSpeed = Float.parseFloat(values[1]);
                float pitchSpeed = Float.parseFloat(values[2]);

                // Validate values
                if (isValidSpeed(yawSpeed, rollSpeed, pitchSpeed)) {
                    controller.setSpeedControl(yawSpeed, rollSpeed, pitchSpeed); // Send speed control command
                } else {
                    System.out.println("Values out of bound");
                }
            } else {
                System.out.println("Not enough values");
            }
        }
    }

    // Handle continuous focus control input
    private static void handleFocusControl(Scanner scanner) {
        // Unlike the position and speed loops, a non-integer line is caught here and the loop
        // continues.
        while (true) {
            // Get user input for focus position
            System.out.println("Enter a motor position [0-4096]: ");
            String input = scanner.nextLine();

            try {
                int focusPosition = Integer.parseInt(input);

                // Validate input
                if (focusPosition >= 0 && focusPosition <= 4096) {
                    controller.setFocControl(focusPosition); // Send focus control command
                } else {
                    System.out.println("Values out of bound");
                }

            } catch (NumberFormatException e) {
                System.out.println("Invalid input. Please enter an integer.");
            }
        }
    }

    // Log positions to the "dji.log" file
    private static void logPositions() {
        try {
            System.out.println("Starting to log...");
            Thread.sleep(1000);
            // Delete the old log file and open a new one for writing
            Files.deleteIfExists(Paths.get("dji.log"));
            flushTxBuffer();
            Files.createFile(Paths.get("dji.log"));

            while (true) {
                // Get the current gimbal position
                String output = String.format("Pitch: %.2f, Yaw: %.2f, Roll: %.2f, Focus: %d",
                    controller.getPitch(), controller.getYaw(), controller.getRoll(), (int) controller.getFocus());
                System.out.println(output);

                // Append mode with one open per row keeps earlier rows, and closing flushes each
                // row to disk.
                try (BufferedWriter logFile = new BufferedWriter(new FileWriter("dji.log", true))) {
                    // Rows are yaw,pitch,roll,focus truncated to int, which is the order
                    // playbackFromLog reads. The console line above uses a different order.
                    logFile.write(String.format("%d,%d,%d,%d%n", (int) controller.getYaw(), (int) controller.getPitch(),
                        (int) controller.getRoll(), (int) controller.getFocus()));
                }

                Thread.sleep(50); // Pause for 50ms to avoid overwhelming the log
            }

        } catch (Exception e) {
            logger.error("Error while logging positions: {}", e.getMessage(), e);
        }
    }

    // Request the current gimbal pose and print the yaw
    private static void getGimbalPose(Scanner scanner) {
        while (true) {
            // The number only gates the request; any value from 0 to 4096 does the same thing.
            System.out.println("Enter any number to elicit a getPos() [0-4096]: ");
            String input = scanner.nextLine();

            try {
                int focusPosition = Integer.parseInt(input);

                // Validate input
                if (focusPosition >= 0 && focusPosition <= 4096) {
                    controller.getPosData(); // Request position data
                    // getPosData only sends a request. getYaw is read 2 s later and shows whatever
                    // the controller holds then.
                    Thread.sleep(2000); // Wait before printing current pose
                    System.out.println("Current gimbal pose: " + controller.getYaw());
                } else {
                    System.out.println("Values out of bound");
                }

            } catch (NumberFormatException e) {
                System.out.println("Invalid input. Please enter an integer.");
            } catch (InterruptedException e) {
                logger.error("Thread interrupted: {}", e.getMessage(), e);
            }
        }
    }

    // Playback from the log file
    private static void playbackFromLog() {
        try (BufferedReader br = new BufferedReader(new FileReader("dji.log"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] row = line.split(",");
                float y = Float.parseFloat(row[0]);
                float p = Float.parseFloat(row[1]);
                float r = Float.parseFloat(row[2]);
                int f = Integer.parseInt(row[3]);

                // Send position and focus commands
                controller.setPosControl(y, r, p);
                controller.setFocControl(f);

                Thread.sleep(100); // Pause between playback steps
            }

            System.out.println("Playback complete, returning to home...");

            // Return to home position
            controller.setPosControl(0, 0, 0);
            flushTxBuffer();

        } catch (IOException | InterruptedException e) {
            logger.error("Error during playback from log: {}", e.getMessage(), e);
        }
    }

    // Check if position values are within bounds
    private static boolean isValidPosition(float yaw, float roll, float pitch) {
        float minPosition = -180.0f;
        float maxPosition = 180.0f;

        return yaw >= minPosition && yaw <= maxPosition &&
               roll >= minPosition && roll <= maxPosition &&
               pitch >= minPosition && pitch <= maxPosition;
    }

    // Check if speed values are within bounds
    private static boolean isValidSpeed(float yawSpeed, float rollSpeed, float pitchSpeed) {
        float minSpeed = -100.0f;
        float maxSpeed = 100.0f;

        return yawSpeed >= minSpeed && yawSpeed <= maxSpeed &&
               rollSpeed >= minSpeed && rollSpeed <= maxSpeed &&
               pitchSpeed >= minSpeed && pitchSpeed <= maxSpeed;
    }

    // Flush the transmit buffer
    public static void flushTxBuffer() {
        String cmd = "AA:03:0E:00:FF"; // Specific hex command for flushing

        try {
            controller.sendCmd(cmd);
            logger.debug("Transmit buffer flushed.");
        } catch (Exception e) {
            logger.error("Error flushing transmit buffer: {}", e.getMessage(), e);
        }
    }
}
