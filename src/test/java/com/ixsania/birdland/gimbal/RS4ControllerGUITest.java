/*
 * Drives the RS4ControllerGUI window, started once on a daemon thread, through JavaFX lookups, and
 * checks the messages it puts on can0 through a shared BusTap. Every user action goes through act,
 * which waits 1.5 s and then runs on the FX thread. onFx carries each read of the scene over to
 * that thread and waits for the result. Sliders are told apart by their maximum, buttons by their
 * text and the position fields by their order.
 */
package com.ixsania.birdland.gimbal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RS4ControllerGUITest {

    static BusTap bus;

    @BeforeAll
    static void openWindow() throws Exception {
        bus = new BusTap();
        // A daemon thread, so the window doesn't keep the JVM alive after the tests.
        Thread gui = new Thread(RS4ControllerGUI::showGUI);
        gui.setDaemon(true);
        gui.start();
        BusTap.await(() -> window() != null, "the window");
    }

    @Test
    void positionFieldsAreSentByTheirButtonOnce() {
        sendPosition("12.5", "-5", "30");
        // Values go out in tenths, little-endian: yaw 125 is 7D:00, roll -50 is CE:FF and pitch
        // 300 is 2C:01.
        bus.awaitSent("0E:00:7D:00:CE:FF:2C:01:01:");
        // the refresh that moves the position sliders to that pose sends nothing
        awaitStatus("Yaw: 12.5, Roll: -5.0, Pitch: 30.0");
        BusTap.sleep(500);
        // The pause gives a second send time to appear before counting; exactly one must have
        // happened.
        assertEquals(1, bus.timesSent("0E:00:7D:00:CE:FF:2C:01:01:"));
    }

    @Test
    void speedSlidersAreSentByTheirButton() {
        act(() -> {
            List<Slider> speeds = sliders(360);
            speeds.get(0).setValue(10);
            speeds.get(1).setValue(20);
            speeds.get(2).setValue(-30);
            button("Send Speed Control").fire();
        });
        // 10, 20 and -30 go out as 100 (64:00), 200 (C8:00) and -300 (D4:FE).
        bus.awaitSent("0E:01:64:00:C8:00:D4:FE:80:");
    }

    @Test
    void focusSliderSendsEachChange() {
        act(() -> {
            sliders(100).get(0).setValue(40);
        });
        // The focus slider sends on each change with no button: 40 is 28:00.
        bus.awaitSent("0E:10:28:00:");
    }

    @Test
    void timeForActionSliderSetsTheTimeOfTheNextPositions() {
        act(() -> {
            sliders(255).get(0).setValue(50);
        });
        sendPosition("1", "2", "3");
        // The time slider's 50 appears as the byte 32 after the 01.
        bus.awaitSent("0E:00:0A:00:14:00:1E:00:01:32:");
    }

    @Test
    void deltaYawAndResetAllSendTheirPoses() {
        sendPosition("20", "-5", "30");
        bus.awaitSent("0E:00:C8:00:CE:FF:2C:01:01:");
        act(() -> {
            sliders(60).get(0).setValue(20);
            button("Send delta Yaw").fire();
        });
        // A delta of 20 on yaw 20 gives 40.0, which is 400 tenths or 90:01; roll and pitch keep -5
        // and 30.
        bus.awaitSent("0E:00:90:01:CE:FF:2C:01:01:");
        act(() -> {
            button("Reset All").fire();
        });
        // The zero pose goes out with the time byte 14, which is 20.
        bus.awaitSent("0E:00:00:00:00:00:00:00:01:14:");
        awaitStatus("Yaw: 0.0, Roll: 0.0, Pitch: 0.0");
    }

    @Test
    void hideAndShowFromAnotherThread() {
        RS4ControllerInterface controller = RS4ControllerV2.getInstance();
        Stage stage = window();
        // hideGUI and showGUI are called from the test thread, not the FX thread; the stage's
        // state is read back through onFx.
        controller.hideGUI();
        BusTap.await(() -> !onFx(stage::isShowing), "the window hidden");
        controller.showGUI();
        BusTap.await(() -> onFx(stage::isShowing), "the window shown again");
    }

    private static void sendPosition(String yaw, String roll, String pitch) {
        act(() -> {
            // The first three text fields are taken as yaw, roll and pitch, in scene order.
            List<TextField> fields = nodes(".text-field");
            fields.get(0).setText(yaw);
            fields.get(1).setText(roll);
            fields.get(2).setText(pitch);
            button("Send Position Control").fire();
        });
    }

    private static void awaitStatus(String pose) {
        BusTap.await(() -> onFx(() -> RS4ControllerGUITest.<Label>nodes(".label").stream()
                .anyMatch(l -> l.getText().endsWith(pose))), "the status line at " + pose);
    }

    /**
     * Runs a user's action on the FX thread, once the window's 1 s timeline has set the position
     * sliders to the last pose sent: the controller averages all poses it gets in 200 ms.
     */
    static void act(Runnable action) {
        BusTap.sleep(1500);
        onFx(() -> {
            action.run();
            return null;
        });
    }

    static Stage window() {
        // Null until a window shows, and also while the toolkit is not up, since onFx then gives
        // null.
        return onFx(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
    }

    static Button button(String text) {
        // orElseThrow fails the test when no button has that text.
        return RS4ControllerGUITest.<Button>nodes(".button").stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    private static List<Slider> sliders(double max) {
        // Filters on the exact maximum and keeps scene order, which the tests index into.
        return RS4ControllerGUITest.<Slider>nodes(".slider").stream().filter(s -> s.getMax() == max).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> List<T> nodes(String selector) {
        return window().getScene().getRoot().lookupAll(selector).stream().map(n -> (T) n).collect(Collectors.toList());
    }

    /** Runs code on the FX thread and waits for its result; null while the toolkit is not up. */
    static <T> T onFx(Callable<T> code) {
        // On the FX thread the code runs directly, because a task queued there could not run while
        // get waited for it.
        if (Platform.isFxApplicationThread()) {
            try {
                return code.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(code);
        try {
            // runLater throws IllegalStateException before the toolkit has started, and that
            // becomes null so window() can be polled during start-up.
            Platform.runLater(task);
            // A timeout, or an exception inside code, arrives here wrapped and becomes an
            // AssertionError.
            return task.get(10, TimeUnit.SECONDS);
        } catch (IllegalStateException e) {
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
