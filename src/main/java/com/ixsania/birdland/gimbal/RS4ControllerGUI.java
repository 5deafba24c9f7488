/*
 * Builds a JavaFX window that drives the gimbal through the shared RS4ControllerV2 instance.
 * Position and focus sliders send commands as soon as they move, while speed, text-field and
 * delta-yaw values go out only when their buttons are pressed. A one-second timeline copies the
 * controller's yaw, roll and pitch into the status label and the position sliders, and the
 * refreshing flag keeps those copies from being sent back as new poses. The static stage reference
 * lets the static showGUI and hideGUI reopen or hide the same window once start has run.
 */
package com.ixsania.birdland.gimbal;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

public class RS4ControllerGUI extends Application {

    /**
     * Fetched in start; every listener, button and the timeline go through this one controller.
     */
    private RS4ControllerV2 controller;
    private Label currentStatusLabel;

    private double yaw = 0.0;
    private double roll = 0.0;
    private double pitch = 0.0;
    /**
     * Initial focus slider value, and the value Reset All puts back.
     */
    private float focus = 10;
    /**
     * Initial time-for-action slider value, also restored by Reset All.
     */
    private int timeForAction = 20;
    /**
     * True only while the timeline writes the controller's readings into the position sliders; the
     * position listeners check it and send nothing then.
     */
    private boolean refreshing = false;
    /**
     * Static so the static showGUI and hideGUI can reach the stage of the running instance; it
     * stays null until start runs.
     */
    private static Stage primaryStage;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Application.launch blocks the caller until the JavaFX application exits and may be called
     * only once per JVM, so once start has stored the stage, later calls just queue a show on the
     * JavaFX thread.
     */
    public static void showGUI() {
        if (primaryStage != null) {
            // If the GUI is already running, just show it
            Platform.runLater(primaryStage::show);
        } else {
            // Launch the application
            Application.launch(RS4ControllerGUI.class);
        }
    }

    public static void hideGUI() {
        if (primaryStage != null) {
            // Hide the GUI; the toolkit stays up for a later showGUI
            Platform.setImplicitExit(false);
            Platform.runLater(primaryStage::hide);
        }
    }

    /**
     * Pauses the calling thread; the button handlers call it on the JavaFX application thread, so
     * the window neither repaints nor reacts while it waits. An interrupt cuts the wait short and
     * is only printed.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Stored first so showGUI and hideGUI can find this stage.
        RS4ControllerGUI.primaryStage = primaryStage;
        controller = RS4ControllerV2.getInstance();

        currentStatusLabel = new Label("Current Status - Yaw: 0.0, Roll: 0.0, Pitch: 0.0");
        currentStatusLabel.setFont(new Font("Arial", 16));
        currentStatusLabel.setTextFill(Color.RED);

        // Position sliders
        Slider yawSlider = createSlider("Yaw", -180.0, 180.0, 0.0);
        Slider rollSlider = createSlider("Roll", -180.0, 180.0, 0.0);
        Slider pitchSlider = createSlider("Pitch", -180.0, 180.0, 0.0);
        // Starts at the focus field (10); its listener sends the whole-number part of each new
        // value, so 37.8 goes out as 37.
        Slider focusSlider = createSlider("Focus", 0.0, 100.0, focus); // Assuming focus range is 0-100

        // Set slider styles
        yawSlider.setStyle("-fx-control-inner-background: lightblue;");
        rollSlider.setStyle("-fx-control-inner-background: lightblue;"); 
        pitchSlider.setStyle("-fx-control-inner-background: lightblue;"); 
        focusSlider.setStyle("-fx-control-inner-background: lightblue;");

        // Text fields for precise position values
        TextField yawInput = new TextField("0");
        TextField rollInput = new TextField("0");
        TextField pitchInput = new TextField("0");

        // Add listeners for the position sliders
        yawSlider.valueProperty().addListener((obs, oldVal, newVal) -> { if (!refreshing) controller.setPose(newVal.floatValue(), controller.getRoll(), controller.getPitch()); });
        rollSlider.valueProperty().addListener((obs, oldVal, newVal) -> { if (!refreshing) controller.setPose(controller.getYaw(), newVal.floatValue(), controller.getPitch()); });
        pitchSlider.valueProperty().addListener((obs, oldVal, newVal) -> { if (!refreshing) controller.setPose(controller.getYaw(), controller.getRoll(), newVal.floatValue()); });
        // No refreshing check is needed here because the timeline never sets the focus slider;
        // only the user and Reset All change it.
        focusSlider.valueProperty().addListener((obs, oldVal, newVal) -> controller.setFocControl(newVal.intValue()));

        // Update current status every second
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            double currentYaw = controller.getYaw();
            double currentRoll = controller.getRoll(); 
            double currentPitch = controller.getPitch();

            currentStatusLabel.setText(String.format("Current Status - Yaw: %.1f, Roll: %.1f, Pitch: %.1f", currentYaw, currentRoll, currentPitch));

            // Update the sliders to reflect the current pose, without their listeners sending it again
            refreshing = true;
            // setValue runs the slider's listener before it returns, so the flag only has to cover
            // these three calls.
            yawSlider.setValue(currentYaw);
            rollSlider.setValue(currentRoll);
            pitchSlider.setValue(currentPitch);
            refreshing = false;
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        HBox positionSlidersText = new HBox(new Label("Position and focus sliders are always active."));
        

        // Speed sliders
        Slider yawSpeedSlider = createSlider("Yaw Speed", -360.0, 360.0, 0.0);
        Slider rollSpeedSlider = createSlider("Roll Speed", -360.0, 360.0, 0.0); 
        Slider pitchSpeedSlider = createSlider("Pitch Speed", -360.0, 360.0, 0.0); 

        // Text fields for precise speed values
        TextField yawSpeedInput = new TextField("0");
        TextField rollSpeedInput = new TextField("0");
        TextField pitchSpeedInput = new TextField("0");

        // Time for action slider
        Slider timeForActionSlider = new Slider(0.0, 255.0, timeForAction);
        timeForActionSlider.setOrientation(Orientation.VERTICAL);
        timeForActionSlider.setShowTickLabels(true); // Show tick labels
        timeForActionSlider.setShowTickMarks(true);  // Show tick marks
        timeForActionSlider.setBlockIncrement(1.0);   // Set the block increment
        Label timeForActionLabel = new Label("Time For Action");
        VBox timeForActionVBox = new VBox(timeForActionLabel, timeForActionSlider);
        timeForActionVBox.setAlignment(Pos.CENTER); 
        // The int is narrowed to a byte, so values above 127 wrap to negative: 200 becomes -56 and
        // 255 becomes -1.
        timeForActionSlider.valueProperty().addListener((obs, oldVal, newVal) -> controller.getTimeForAction((byte) newVal.intValue()));

        // Reset and Send buttons
        Button resetButton = new Button("Reset All");
        // Zeroing the sliders fires their listeners, which send poses before the explicit
        // setPose(0,0,0) below. The wait outlasts the controller's 200 ms averaging, so those
        // poses go out in a command of their own and 0,0,0 is the last one sent.
        resetButton.setOnAction(e -> {
            // A property notifies its listeners only on a real change, so only the sliders that
            // move here send poses, focus 10 or time 20; a slider already at its reset value sends
            // nothing.
            resetControls(yawSlider, rollSlider, pitchSlider, yawSpeedSlider, rollSpeedSlider, pitchSpeedSlider, focusSlider, timeForActionSlider, yawInput, rollInput, pitchInput, yawSpeedInput, rollSpeedInput, pitchSpeedInput);
            sleep(400);

            controller.setPose(0, 0, 0);
            
            sleep(1000);
        });

        Button sendPositionButton = new Button("Send Position Control");
        sendPositionButton.setOnAction(e -> {
            // parseFloat throws NumberFormatException on empty or non-numeric text, which ends the
            // handler before setPose, so nothing is sent.
            float yaw = Float.parseFloat(yawInput.getText());
            float roll = Float.parseFloat(rollInput.getText());
            float pitch = Float.parseFloat(pitchInput.getText());

            controller.setPose(yaw, roll, pitch);
            sleep(1000);
        });

        Button sendSpeedButton = new Button("Send Speed Control");
        sendSpeedButton.setOnAction(e -> {
            // Only the slider values are sent; the speed text fields are not read here.
            float yawSpeed = (float) yawSpeedSlider.getValue();
            float rollSpeed = (float) rollSpeedSlider.getValue();
            float pitchSpeed = (float) pitchSpeedSlider.getValue();

            controller.setSpeedControl(yawSpeed, rollSpeed, pitchSpeed);
            
        });

    // Exit button (red button at bottom-right)
    Button exitButton = new Button("Exit");
    exitButton.setTextFill(Color.WHITE); // Set text color to white
    exitButton.setStyle("-fx-background-color: red;"); // Red background

    // Set action for exit button
    exitButton.setOnAction(e -> {
        try {
            // If shutdown throws, the RuntimeException skips both closing the window and
            // Platform.exit.
            controller.shutdown();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        primaryStage.close(); // Close the window
        // Platform.exit stops the JavaFX runtime for the whole process, not just this window.
        Platform.exit();
    });


        // Grid for layout
        GridPane grid = new GridPane();
        // Column 0 holds labels, 1 sliders and notes, 2 text fields and send buttons, 3 the time
        // slider, Reset and Exit; rows 1 to 4 are position and focus, 6 to 8 speed, 10 to 12
        // buttons and delta yaw.
        grid.setPadding(new Insets(10));
        grid.setVgap(10);
        grid.setHgap(10);

        // Add the current status label at the top
        grid.add(currentStatusLabel, 0, 0, 4, 1); 

        // Add position controls
        addPositionControls(grid, yawSlider, rollSlider, pitchSlider, focusSlider, yawInput, rollInput, pitchInput);
        
        grid.add(positionSlidersText, 1, 5);

        // Add speed controls
        addSpeedControls(grid, yawSpeedSlider, rollSpeedSlider, pitchSpeedSlider, yawSpeedInput, rollSpeedInput, pitchSpeedInput);
        HBox textFieldText = new HBox(new Label("Text fields are sent when position button pressed."));
        grid.add(textFieldText, 1, 10);
        HBox speedSlidersText = new HBox(new Label("Speed sliders/text sent when speed button pressed."));
        grid.add(speedSlidersText, 1, 11);
        // Add time for action control
        grid.add(timeForActionVBox, 3, 1, 1, 3); 

        // Delta yaw is limited to -60 to 60 and goes out only through Send delta Yaw, with the
        // roll and pitch deltas fixed at 0.
        Slider deltaYawSlider = createSlider("deltaYaw", -60.0, 60.0, 0.0);
        deltaYawSlider.setStyle("-fx-control-inner-background: lightblue;");

        // Send buttons
        Button sendDeltasButton = new Button("Send delta Yaw");
        sendDeltasButton.setOnAction(e -> {
            float deltaYaw = (float) deltaYawSlider.getValue();

            controller.setDeltaPose(deltaYaw, 0, 0);
            sleep(500);
        });

         // Add sliders and buttons to the grid
        grid.add(sendPositionButton, 2, 10);
        grid.add(sendSpeedButton, 2, 11);
        grid.add(resetButton, 3, 10);
        grid.add(exitButton, 3, 11);
        grid.add(deltaYawSlider, 1, 12);
        grid.add(sendDeltasButton, 2, 12);

        // Create the scene
        Scene scene = new Scene(grid, 800, 600);
        primaryStage.setScene(scene);
        primaryStage.setTitle("RS4 Gimbal Controller");
        primaryStage.show();
    }



    // Reset sliders and text fields
    private void resetControls(Slider yawSlider, Slider rollSlider, Slider pitchSlider, Slider yawSpeedSlider, Slider rollSpeedSlider, Slider pitchSpeedSlider, Slider focusSlider, Slider timeForActionSlider, TextField yawInput, TextField rollInput, TextField pitchInput, TextField yawSpeedInput, TextField rollSpeedInput, TextField pitchSpeedInput) {
        // Text fields have no listeners and simply get "0"; the slider calls can send commands, as
        // described at the Reset All handler.
        yawSlider.setValue(0);
        rollSlider.setValue(0);
        pitchSlider.setValue(0);
        yawSpeedSlider.setValue(0);
        rollSpeedSlider.setValue(0);
        pitchSpeedSlider.setValue(0);
        focusSlider.setValue(focus);
        timeForActionSlider.setValue(timeForAction);
        yawInput.setText("0");
        rollInput.setText("0");
        pitchInput.setText("0");
        yawSpeedInput.setText("0");
        rollSpeedInput.setText("0");
        pitchSpeedInput.setText("0");
    }

    // Add position controls to the layout
    private void addPositionControls(GridPane grid, Slider yawSlider, Slider rollSlider, Slider pitchSlider, Slider focusSlider, TextField yawInput, TextField rollInput, TextField pitchInput) {
        grid.add(new Label("Yaw:"), 0, 1);
        grid.add(yawSlider, 1, 1);
        grid.add(yawInput, 2, 1);
        grid.add(new Label("Roll:"), 0, 2);
        grid.add(rollSlider, 1, 2);
        grid.add(rollInput, 2, 2);
        grid.add(new Label("Pitch:"), 0, 3);
        grid.add(pitchSlider, 1, 3);
        grid.add(pitchInput, 2, 3);
        grid.add(new Label("Focus:"), 0, 4);
        grid.add(focusSlider, 1, 4);
    }

    // Add speed controls to the layout
    private void addSpeedControls(GridPane grid, Slider yawSpeedSlider, Slider rollSpeedSlider, Slider pitchSpeedSlider, TextField yawSpeedInput, TextField rollSpeedInput, TextField pitchSpeedInput) {
        grid.add(new Label("Yaw Speed:"), 0, 6);
        grid.add(yawSpeedSlider, 1, 6);
        grid.add(yawSpeedInput, 2, 6);
        grid.add(new Label("Roll Speed:"), 0, 7);
        grid.add(rollSpeedSlider, 1, 7);
        grid.add(rollSpeedInput, 2, 7);
        grid.add(new Label("Pitch Speed:"), 0, 8);
        grid.add(pitchSpeedSlider, 1, 8);
        grid.add(pitchSpeedInput, 2, 8);
    }

    // Helper method to create sliders
    private Slider createSlider(String name, double min, double max, double value) {
        // Tick labels and marks are shown, and the block increment of 10 is the step for the arrow
        // keys.
        Slider slider = new Slider(min, max, value);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        slider.setBlockIncrement(10);
        return slider;
    }
}
