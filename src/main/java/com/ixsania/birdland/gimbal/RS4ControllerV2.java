/*
 * Drives a device over a SocketCAN raw channel from the javacan library. Each command is built as
 * colon-separated hex text with a header, sequence number and CRCs, turned back into bytes, split
 * into 8-byte frames and written under ID 0x223, while a daemon reader thread keeps the last ten
 * frames received with ID 0x222. A scheduler polls position and focus data every 200 ms. A second
 * scheduled task averages the pose targets queued by setPose and the single-axis setters since its
 * last run and sends them as one position command. Commanded pose, speeds and action time sit in
 * static fields shared by every caller. The single instance comes from getInstance, which opens
 * can0 and starts both tasks, and main offers a console menu for manual control, logging poses to
 * a file and replaying that file.
 */
package com.ixsania.birdland.gimbal;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import tel.schich.javacan.CanChannels;
import tel.schich.javacan.CanFrame;
import tel.schich.javacan.NetworkDevice;
import tel.schich.javacan.RawCanChannel;

public class RS4ControllerV2 implements RS4ControllerInterface, AutoCloseable {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(RS4ControllerV2.class);
    private RawCanChannel channel;
    private static final int SEND_ID = 0x223;
    private static final int RECV_ID = 0x222;
    private static final int FRAME_LEN = 8;
    private static final long REQUEST_INTERVAL = 200L; // Milliseconds

    /**
     * Most recent received frames, oldest first, each as a list of two-digit uppercase hex
     * strings; kept index-aligned with canRecvMsgLenBuffer and trimmed by processFrame.
     */
    private List<List<String>> canRecvMsgBuffer = new ArrayList<>();
    private List<Integer> canRecvMsgLenBuffer = new ArrayList<>();
    private static final int CAN_RECV_BUFFER_LEN = 10;

    private int focus = 0;
    private int lastMsgId = 0;
    /**
     * Last commanded pose in degrees, written by setPosControl before it sends, so the getters
     * report it even when the send fails.
     */
    private static float yaw, pitch, roll;
    /**
     * Last speeds passed to setSpeedControl.
     */
    private static float yawSpeed, pitchSpeed, rollSpeed;
    /**
     * Action time byte for position commands; the setPosControl overload without a time argument
     * reads it, and the five-argument overload overwrites it with the value it sends.
     */
    private static byte timeForAction = 20;

    private static final CrcCalculator crcCalc = new CrcCalculator();
    /**
     * Starting value for seqGen; every message built by assembleCanMsg takes the next number from
     * it.
     */
    private int seqInitData = 2;
    private SeqNumberGenerator seqGen = new SeqNumberGenerator(seqInitData);

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    /**
     * Running sums of accepted pose targets since the last averaging run; count is the divisor for
     * all three sums.
     */
    private final AtomicReference<Float> yawSum = new AtomicReference<>(0f);
    private final AtomicReference<Float> rollSum = new AtomicReference<>(0f);
    private final AtomicReference<Float> pitchSum = new AtomicReference<>(0f);
    private final AtomicInteger count = new AtomicInteger(0);

    /**
     * Absolute bounds checked by addToYaw, addToRoll and addToPitch; the bound itself is accepted,
     * so roll -90 passes and yaw 190 is logged and dropped.
     */
    private final float yawRange = 180, rollRange = 90, pitchRange = 90;


    /**
     * Set once by shutdown and read by the reader loop and restartCanChannel so that they stop.
     */
    private volatile boolean shutdown = false;
    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile RS4ControllerV2 instance = null;

    /**
     * If the channel cannot be opened, the process exits with status 1, so a constructed instance
     * starts with an open channel.
     */
    private RS4ControllerV2(String canBus) {
        try {
            NetworkDevice device = NetworkDevice.lookup(canBus);
            channel = CanChannels.newRawChannel(device);
            logger.info("CAN bus {} initialized successfully.", canBus);
        } catch (IOException e) {
            logger.error("Error initializing CAN bus: {}", e.getMessage(), e);
            System.exit(1);
        }
        // The hook calls shutdown, which returns at once on a second call, so an earlier explicit
        // close does no harm.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
        startTasks();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static RS4ControllerV2 getInstance() {
        if (instance == null) {
            synchronized (RS4ControllerV2.class) {
                if (instance == null) {
                    instance = new RS4ControllerV2("can0");
                }
            }
        }
        return instance;
    }

    private void startTasks() {
        // Polling starts at once, while the averaging task first runs after 200 ms.
        scheduler.scheduleAtFixedRate(this::requestCurData, 0, REQUEST_INTERVAL, TimeUnit.MILLISECONDS);
        scheduler.scheduleAtFixedRate(this::processAveragePose, 200, 200, TimeUnit.MILLISECONDS);
        // A daemon: a read blocked on the closed channel must not keep the program alive.
        Thread reader = new Thread(this::canCallback);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void shutdown() {
        // Only the check-and-set is locked, so a second caller returns while the first is still
        // tearing down.
        synchronized (this) {
            if (shutdown) return; // Prevent duplicate calls
            shutdown = true;
        }
        logger.info("Shutting down RS4ControllerV2...");
        scheduler.shutdownNow();
        try {
            if (!scheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                logger.warn("Forced shutdown of remaining tasks...");
            }
        } catch (InterruptedException e) {
            logger.error("Error during scheduler shutdown", e);
            Thread.currentThread().interrupt();
        }
        // Closed after the scheduler has stopped, so no task is writing during the close; the
        // reader's blocked read then fails and its loop ends because shutdown is set.
        closeCanChannel();
        logger.info("RS4ControllerV2 shut down successfully.");
    }

    /**
     * Shares the instance lock with sendData and restartCanChannel, so a close cannot fall between
     * the frames of one message or inside a restart. channel is nulled even after a failed close,
     * so later calls return early.
     */
    private synchronized void closeCanChannel() {
        if (channel == null) return;
        try {
            if (channel.isOpen()) {
                channel.close();
                logger.info("CAN channel closed successfully.");
            } else {
                logger.warn("CAN channel was already closed.");
            }
        } catch (IOException e) {
            logger.error("Error closing CAN channel: {}", e.getMessage(), e);
        }
        channel = null;
    }

    private void sendCanMessage(int canId, byte[] data) throws IOException {
        if (data.length > FRAME_LEN) {
            throw new IOException("Message size too large for CAN frame.");
        }
        CanFrame frame = CanFrame.create(canId, (byte) 0, data);
        channel.write(frame);
        logger.debug("Sent CAN frame: {}", frame);
    }

    /**
     * The catch keeps an exception from cancelling the task, since scheduleAtFixedRate runs no
     * further executions of a task that throws.
     */
    private void requestCurData() {
        try {
            getPosData();
            getFocPosData();
        } catch (Exception e) {
            logger.error("Error requesting current data: {}", e.getMessage(), e);
        }
    }

    /**
     * Uses control byte 0x01 and the stored action time.
     */
    private void setPosControl(float yaw, float roll, float pitch) {
        byte ctrlByte = 0x01;
        setPosControl(yaw, roll, pitch, ctrlByte, getTimeForAction());
    }

    private void setPosControl(float yaw, float roll, float pitch, byte timeForAction) {
        byte ctrlByte = 0x01;
        setPosControl(yaw, roll, pitch, ctrlByte, timeForAction);
    }

    /**
     * Payload is 8 little-endian bytes: three signed shorts in tenths of a degree, then the
     * control byte and the action time. For example, yaw 12.34 becomes 123.4, which is truncated
     * to 123 and written as 7B:00; values beyond ±3276.7 wrap when cast to short.
     */
    private void setPosControl(float yaw, float roll, float pitch, byte ctrlByte, byte timeForAction) {

        this.timeForAction = timeForAction;
        updateYaw(yaw);
        updateRoll(roll);
        updatePitch(pitch);

        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (yaw * 10));
        buffer.putShort((short) (roll * 10));
        buffer.putShort((short) (pitch * 10));
        buffer.put(ctrlByte);
        buffer.put(timeForAction);

        String cmdData = convertToHexWithColon(buffer.array());
        String cmd = assembleCanMsg("03", "0E", "00", cmdData);
        try {
            sendCmd(cmd);
        } catch (Exception e) {
            logger.error("Error sending position control command: {}", e.getMessage(), e);
        }
    }

    /**
     * The default overload passes control byte 0x80.
     */
    @Override
    public void setSpeedControl(float yaw, float roll, float pitch) {
        byte ctrlByte = (byte) 0x80;
        setSpeedControl(yaw, roll, pitch, ctrlByte);
    }

    /**
     * Speeds are scaled by 10, truncated toward zero and written as three little-endian shorts
     * plus the control byte, 7 bytes in all; for example, 5.5 becomes 55, written as 37:00.
     */
    public void setSpeedControl(float yaw, float roll, float pitch, byte ctrlByte) {
        yawSpeed = yaw;
        rollSpeed = roll;
        pitchSpeed = pitch;

        int yawInt = (int) (yaw * 10.0);
        int rollInt = (int) (roll * 10.0);
        int pitchInt = (int) (pitch * 10.0);

        ByteBuffer buffer = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) yawInt);
        buffer.putShort((short) rollInt);
        buffer.putShort((short) pitchInt);
        buffer.put(ctrlByte);  // Ctrl byte for speed mode
        String cmdData = convertToHexWithColon(buffer.array());
        String cmd = assembleCanMsg("03", "0E", "01", cmdData);
        try {
            sendCmd(cmd);
        } catch (Exception e) {
            logger.error("Error sending speed control command: {}", e.getMessage(), e);
        }
        logger.debug("Sent speed control - Yaw: {}, Roll: {}, Pitch: {}", yaw, roll, pitch);
    }

    /**
     * Sends a fixed one-byte request; nothing here waits for an answer, and anything received
     * arrives through canCallback.
     */
    private void getPosData() {
        sendRequest("03", "0E", "02", new byte[]{0x01});
    }

    private void getFocPosData() {
        sendRequest("03", "0E", "12", new byte[]{0x15, 0x00});
    }

    private void sendRequest(String cmdType, String cmdSet, String cmdId, byte[] data) {
        String cmdData = convertToHexWithColon(data);
        String cmd = assembleCanMsg(cmdType, cmdSet, cmdId, cmdData);
        try {
            sendCmd(cmd);
        } catch (Exception e) {
            logger.error("Error sending request: {}", e.getMessage(), e);
        }
    }

    /**
     * Throws NumberFormatException if a field of cmd is not hex; every caller catches it and logs
     * it.
     */
    private void sendCmd(String cmd) throws Exception {
        byte[] byteArray = colonDelimitedStringToByteArray(cmd);
        sendData(SEND_ID, byteArray);
    }

    // One message at a time, so that frames sent from the scheduler's threads do not interleave.
    private synchronized void sendData(int canId, byte[] data) throws Exception {
        // Ceiling division: a 21-byte message gives (21 + 7) / 8 = 3 frames holding 8, 8 and 5
        // bytes.
        int frameNum = (data.length + FRAME_LEN - 1) / FRAME_LEN;
        List<CanFrame> frames = new ArrayList<>();

        for (int i = 0; i < frameNum; i++) {
            int start = i * FRAME_LEN;
            int end = Math.min(start + FRAME_LEN, data.length);
            byte[] frameData = Arrays.copyOfRange(data, start, end);
            frames.add(CanFrame.create(canId, (byte) 0, frameData));
        }

        // Every frame is built before any is written; a failed write is logged and the remaining
        // frames are still sent.
        for (CanFrame frame : frames) {
            try {
                channel.write(frame);
                logger.debug("Message sent: {}", frame);
            } catch (Exception e) {
                logger.error("Error sending message: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * The position is cast to a signed short and written little-endian, so 4096 is sent as 00:10.
     */
    public void setFocControl(int focusPosition) {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) focusPosition);
        String cmdData = convertToHexWithColon(buffer.array());
        String cmd = assembleCanMsg("03", "0E", "10", cmdData);
        try {
            sendCmd(cmd);
            logger.debug("Focus control set to position: {}", focusPosition);
        } catch (Exception e) {
            logger.error("Error setting focus control: {}", e.getMessage(), e);
        }
    }

    /**
     * Runs on the daemon reader thread. Only a ClosedChannelException raised while not shutting
     * down leads to a restart, at most three times in all; any other IOException ends the loop.
     * Frames with other IDs are read and dropped.
     */
    private void canCallback() {
        int retryCount = 0;
        int maxRetries = 3;
        while (retryCount < maxRetries) {
            try {
                // Checked under the lock so that the check never runs partway through
                // restartCanChannel's replacement; the read itself is outside the lock so that a
                // blocked read does not hold up senders.
                synchronized (this) {
                    if (shutdown || channel == null || !channel.isOpen()) {
                        logger.warn("CAN channel closed or shutdown in progress; stopping callback.");
                        break;
                    }
                }
                CanFrame frame = channel.read();
                if (frame != null && frame.getId() == RECV_ID) {
                    processFrame(frame);
                }
            } catch (ClosedChannelException e) {
                logger.error("CAN channel unexpectedly closed: {}", e.getMessage());
                if (!shutdown) {
                    retryCount++;
                    restartCanChannel();
                } else {
                    break;
                }
            } catch (IOException e) {
                logger.error("Error in CAN callback: {}", e.getMessage(), e);
                break;
            }
        }
        if (retryCount >= maxRetries) {
            logger.error("CAN callback failed after {} retries; unable to restart channel.", maxRetries);
        }
    }

    /**
     * If reopening fails, channel stays null, and the reader loop's next check then stops the
     * thread.
     */
    private synchronized void restartCanChannel() {
        if (shutdown) return;
        logger.info("Attempting to restart CAN channel...");
        closeCanChannel();
        try {
            NetworkDevice device = NetworkDevice.lookup("can0");
            channel = CanChannels.newRawChannel(device);
            logger.info("CAN channel restarted successfully.");
        } catch (IOException e) {
            logger.error("Failed to restart CAN channel: {}", e.getMessage(), e);
        }
    }

    /**
     * Copies the payload out through a 64-byte buffer, large enough for a CAN FD payload, and
     * stores it with its length. Once more than CAN_RECV_BUFFER_LEN entries are held, the oldest
     * entry of both lists is removed.
     */
    private void processFrame(CanFrame frame) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(64);
        frame.getData(dataBuffer);
        // The buffer's position after getData is taken as the byte count, then flip lets the same
        // bytes be read back.
        byte[] frameData = new byte[dataBuffer.position()];
        dataBuffer.flip();
        dataBuffer.get(frameData);
        List<String> hexData = convertToHexList(frameData);
        canRecvMsgBuffer.add(hexData);
        canRecvMsgLenBuffer.add(frame.getDataLength());
        if (canRecvMsgBuffer.size() > CAN_RECV_BUFFER_LEN) {
            canRecvMsgBuffer.remove(0);
            canRecvMsgLenBuffer.remove(0);
        }
        logger.debug("Processed frame: {}", hexData);
    }

    private List<String> convertToHexList(byte[] data) {
        List<String> hexData = new ArrayList<>();
        for (byte b : data) {
            hexData.add(String.format("%02X", b));
        }
        return hexData;
    }


    /**
     * Each field is parsed as hex in either case and cut to a byte, so "aa:0E" gives {0xAA, 0x0E};
     * a non-hex field throws NumberFormatException.
     */
    private static byte[] colonDelimitedStringToByteArray(String cmd) {
        String[] parts = cmd.split(":");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    /**
     * {0x01, (byte) 0xFF} gives "01:FF"; an empty array gives "", and the trailing-colon trim is
     * skipped.
     */
    private static String convertToHexWithColon(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : data) {
            hexString.append(String.format("%02X", b)).append(":");
        }
        if (hexString.length() > 0) {
            hexString.setLength(hexString.length() - 1);
        }
        return hexString.toString();
    }

    /**
     * The body starts with a {prefix} placeholder that is later replaced by the header text, so
     * the length can be taken from the body before the header exists. cmdType goes only into the
     * header, while cmdSet, cmdId and the payload make up the body.
     */
    private String assembleCanMsg(String cmdType, String cmdSet, String cmdId, String data) {
        StringBuilder canFrameData;
        if (data.isEmpty()) {
            canFrameData = new StringBuilder(String.format("%s:%s:%s", "{prefix}", cmdSet, cmdId));
        } else {
            canFrameData = new StringBuilder(String.format("%s:%s:%s:%s", "{prefix}", cmdSet, cmdId, data));
        }

        // Counts body fields, with the placeholder counted as one, and adds 15. For a one-byte
        // payload there are four fields (placeholder, set, id, byte), which gives 19, written low
        // byte first as 13:00.
        int cmdLength = canFrameData.toString().split(":").length + 15;
        String seqNum = seqGen.generateSeqNum();
        StringBuilder canFrameHeader = new StringBuilder();
        byte header = (byte) 0xAA;
        byte enc = 0x00;
        byte res1 = 0x00;
        byte res2 = 0x00;
        byte res3 = 0x00;

        // Each argument in the chain is evaluated after the earlier appends, so the CRC16 covers
        // the header text built so far, including the colon after the sequence number, in the
        // lowercase hex that the format calls produce.
        canFrameHeader.append(String.format("%02x", header)).append(":")
                .append(String.format("%02x", cmdLength & 0xFF)).append(":")
                .append(String.format("%02x", (cmdLength >> 8) & 0xFF)).append(":")
                .append(cmdType).append(":")
                .append(String.format("%02x", enc)).append(":")
                .append(String.format("%02x", res1)).append(":")
                .append(String.format("%02x", res2)).append(":")
                .append(String.format("%02x", res3)).append(":")
                .append(seqNum).append(":")
                .append(CrcCalculator.calcCrc16(canFrameHeader.toString()));

        // Uppercasing happens only after the CRC16 has been computed and appended.
        String headerStr = canFrameHeader.toString().toUpperCase(Locale.ROOT);
        String wholeCanFrame = canFrameData.toString().replace("{prefix}", headerStr);
        // The CRC32 covers the full header and body text and becomes the last field.
        wholeCanFrame += ":" + CrcCalculator.calcCrc32(wholeCanFrame);

        return wholeCanFrame;
    }

    private void updateYaw(float yaw) {
        this.yaw = yaw;
    }

    private void updateRoll(float roll) {
        this.roll = roll;
    }

    private void updatePitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * Sends at once and bypasses the averaging queue; the deltas are added to the last commanded
     * pose, and the log prints the resulting pose fields.
     */
    @Override
    public synchronized void setDeltaPose(float deltaYaw, float deltaRoll, float deltaPitch) {
        setPosControl(this.getYaw() + deltaYaw, this.getRoll() + deltaRoll, this.getPitch() + deltaPitch);
        logger.info("Received delta pose update - deltaYaw: {}, deltaRoll: {}, deltaPitch: {}", yaw, roll, pitch);

    }

    /**
     * Queues the targets for processAveragePose instead of sending them. Each axis is
     * range-checked on its own, and count grows once per call whether or not every value was
     * accepted.
     */
    @Override
    public synchronized void setPose(float yaw, float roll, float pitch) {
        addToYaw(yaw);
        addToRoll(roll);
        addToPitch(pitch);
        count.incrementAndGet();
        logger.info("Received pose update - Yaw: {}, Roll: {}, Pitch: {}", yaw, roll, pitch);
    }

    /**
     * Adds only to the yaw sum but counts as a whole call: setYaw(30) followed by setPose(0, 10,
     * 10) gives count 2 and averages of 15, 5 and 5.
     */
    public synchronized void setYaw(float yaw) {
        addToYaw(yaw);
        count.incrementAndGet();
    }

    public synchronized void setRoll(float roll) {
        addToRoll(roll);
        count.incrementAndGet();
    }

    public synchronized void setPitch(float pitch) {
        addToPitch(pitch);
        count.incrementAndGet();
    }

    private void addToYaw(float yaw) {
        if (Math.abs(yaw) <= this.yawRange) {
            yawSum.updateAndGet(v -> v + yaw);
        } else {
            logger.error("Yaw out of range: {}", yaw);
        }
    }

    private void addToRoll(float roll) {
        if (Math.abs(roll) <= this.rollRange) {
            rollSum.updateAndGet(v -> v + roll);
        } else {
            logger.error("Roll out of range: {}", roll);
        }
    }

    private void addToPitch(float pitch) {
        if (Math.abs(pitch) <= this.pitchRange) {
            pitchSum.updateAndGet(v -> v + pitch);
        } else {
            logger.error("Pitch out of range: {}", pitch);
        }
    }

    /**
     * This runs every 200 ms. It averages all setPose/setYaw/... calls since the last run and
     * sends one position command. With no calls, nothing is sent. It holds the lock of those
     * calls, so none of them lands between the count's reset and the sums'.
     */
    private synchronized void processAveragePose() {
        int currentCount = count.getAndSet(0);
        if (currentCount > 0) {
            // Two calls, setPose(10, 0, 0) and setPose(20, 4, 0), give count 2 and averages of 15,
            // 2 and 0. Each average stays inside its axis bound, because every summed value passed
            // that bound.
            float avgYaw = yawSum.getAndSet(0f) / currentCount;
            float avgRoll = rollSum.getAndSet(0f) / currentCount;
            float avgPitch = pitchSum.getAndSet(0f) / currentCount;

            setPosControl(avgYaw, avgRoll, avgPitch);

            logger.info("Setting Pose - Yaw: {}, Roll: {}, Pitch: {}", yaw, roll, pitch);
        }
    }

    @Override
    public synchronized float getYaw() {
        return RS4ControllerV2.yaw;
    }

    @Override
    public synchronized float getRoll() {
        return RS4ControllerV2.roll;
    }

    @Override
    public synchronized float getPitch() {
        return RS4ControllerV2.pitch;
    }

    @Override
    public synchronized float getYawSpeed() {
        return RS4ControllerV2.yawSpeed;
    }

    @Override
    public synchronized float getRollSpeed() {
        return RS4ControllerV2.rollSpeed;
    }

    @Override
    public synchronized float getPitchSpeed() {
        return RS4ControllerV2.pitchSpeed;

    }

    @Override
    public String ping() {
        return "Hello from RS4ControllerV2 -- my current pose is (y,r,p) " + this.getYaw() + ", " + this.getRoll() + ", " + this.getPitch();
    }

    @Override
    public synchronized float[] getPose() {
        return new float[]{getYaw(), getRoll(), getPitch()};
    }

    @Override
    public float getFocus() {
        // Returns the value from setFocus; setFocControl leaves it unchanged.
        return this.focus;
    }

    @Override
    public void setFocus(int focus) {
        this.focus = focus;
    }

    @Override
    public byte getTimeForAction() {
        return this.timeForAction;
    }

    /**
     * Stores the action time used by later setPosControl calls that take no time argument.
     */
    public void getTimeForAction(byte timeForAction) {
        this.timeForAction = timeForAction;
    }

    @Override
    public void showGUI() {
        RS4ControllerGUI.showGUI();
    }

    @Override
    public void hideGUI() {
        RS4ControllerGUI.hideGUI();
    }

    @Override
    public void close() throws Exception {
        shutdown();
    }

    /**
     * Turns the root logger off through the logback API, then runs one console task on the
     * singleton.
     */
    public static void main(String[] args) {
        RS4ControllerV2 controller = null;
        // Disable logging
        Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        rootLogger.setLevel(Level.OFF);

        try {
            controller = RS4ControllerV2.getInstance();
        } catch (Exception e) {
            logger.error("Error in main method: {}", e.getMessage(), e);
        }
        controller.executeTask();
    }

    /**
     * Modes 0, 1, 2 and 4 prompt in endless loops that end only when an exception escapes, for
     * example at end of input, and the catch below logs it; closing the Scanner also closes
     * System.in.
     */
    public void executeTask() {
        try (Scanner scanner = new Scanner(System.in)) {
            System.out.println("CommandID: ");
            int mode = scanner.nextInt();
            // Consumes the rest of the mode line so that the handler's first nextLine reads a
            // fresh line.
            scanner.nextLine();
            switch (mode) {
                case 0: // Position Control
                    handlePositionControl(scanner);
                    break;
                case 1: // Speed Control
                    handleSpeedControl(scanner);
                    break;
                case 2: // Focus Control
                    handleFocusControl(scanner);
                    break;
                case 3: // Log Gimbal Positions
                    logPositions();
                    break;
                case 4: // Query Gimbal Pose
                    getGimbalPose(scanner);
                    break;
                case 5: // Playback from log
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

    /**
     * Accepts ±180 on every axis, wider than the ±90 roll and pitch bounds applied to queued
     * poses, and sends straight to setPosControl; a non-numeric field throws out of the loop.
     */
    private void handlePositionControl(Scanner scanner) {
        while (true) {
            System.out.println("Enter a string (yaw,roll,pitch) float: ");
            String input = scanner.nextLine();
            String[] values = input.split(",");
            if (values.length == 3) {
                float yaw = Float.parseFloat(values[0]);
                float roll = Float.parseFloat(values[1]);
                float pitch = Float.parseFloat(values[2]);
                if (isValidPosition(yaw, roll, pitch)) {
                    setPosControl(yaw, roll, pitch);
                } else {
                    System.out.println("Values out of bound");
                }
            } else {
                System.out.println("Not enough values");
            }
        }
    }

    /**
     * Accepts ±100 per axis and sends straight to setSpeedControl.
     */
    private void handleSpeedControl(Scanner scanner) {
        while (true) {
            System.out.println("Enter a string (yawSpeed,rollSpeed,pitchSpeed) float: ");
            String input = scanner.nextLine();
            String[] values = input.split(",");
            if (values.length == 3) {
                float yawSpeed = Float.parseFloat(values[0]);
                float rollSpeed = Float.parseFloat(values[1]);
                float pitchSpeed = Float.parseFloat(values[2]);
                if (isValidSpeed(yawSpeed, rollSpeed, pitchSpeed)) {
                    setSpeedControl(yawSpeed, rollSpeed, pitchSpeed);
                } else {
                    System.out.println("Values out of bound");
                }
            } else {
                System.out.println("Not enough values");
            }
        }
    }

    private void handleFocusControl(Scanner scanner) {
        while (true) {
            System.out.println("Enter a motor position [0-4096]: ");
            String input = scanner.nextLine();
            try {
                int focusPosition = Integer.parseInt(input);
                if (focusPosition >= 0 && focusPosition <= 4096) {
                    setFocControl(focusPosition);
                } else {
                    System.out.println("Values out of bound");
                }
            } catch (NumberFormatException e) {
                System.out.println("Invalid input. Please enter an integer.");
            }
        }
    }

    /**
     * Recreates the log file, then every 50 ms appends yaw, pitch, roll and focus as truncated
     * integers. The file is reopened for each line, so each line is written out before the sleep.
     */
    private void logPositions() {
        try {
            System.out.println("Starting to log...");
            Thread.sleep(1000); // Wait for a second

            Files.deleteIfExists(Paths.get("dji.log")); // Delete the log file if it exists
            flushTxBuffer(); // Clear buffer
            Files.createFile(Paths.get("dji.log")); // Create a new log file

            while (true) {
                String output = String.format("Pitch: %.2f, Yaw: %.2f, Roll: %.2f, Focus: %d", getPitch(), getYaw(), getRoll(), (int) getFocus());
                System.out.println(output);

                try (BufferedWriter logFile = new BufferedWriter(new FileWriter("dji.log", true))) {
                    // The column order yaw, pitch, roll, focus is the order playbackFromLog reads
                    // back.
                    logFile.write(String.format("%d,%d,%d,%d%n", (int) getYaw(), (int) getPitch(), (int) getRoll(), (int) getFocus()));
                }
                Thread.sleep(50); // Every 50 ms
            }
        } catch (Exception e) {
            logger.error("Error while logging positions: {}", e.getMessage(), e);
        }
    }

    /**
     * The number entered only gates the request: any value from 0 to 4096 triggers one poll, and
     * the yaw is printed 2 s later.
     */
    private void getGimbalPose(Scanner scanner) {
        while (true) {
            System.out.println("Enter any number to elicit a getPos() [0-4096]: ");
            String input = scanner.nextLine();
            try {
                int focusPosition = Integer.parseInt(input);
                if (focusPosition >= 0 && focusPosition <= 4096) {
                    getPosData();
                    Thread.sleep(2000);
                    System.out.println("Current gimbal pose: " + getYaw());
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

    /**
     * Replays each line as a position command and a focus command, 100 ms apart, then commands
     * pose 0, 0, 0. A line with fewer than four fields or a non-numeric field throws a runtime
     * exception that is not caught here.
     */
    private void playbackFromLog() {
        try (BufferedReader br = new BufferedReader(new FileReader("dji.log"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] row = line.split(",");
                float y = Float.parseFloat(row[0]);
                float p = Float.parseFloat(row[1]);
                float r = Float.parseFloat(row[2]);
                int f = Integer.parseInt(row[3]);

                // The arguments are in the order yaw, roll, pitch, while the file stores pitch in
                // the second column.
                setPosControl(y, r, p); // Set yaw, roll, pitch
                setFocControl(f);

                Thread.sleep(100); // Every 100 ms
            }
            System.out.println("Playback complete, returning to home...");
            setPosControl(0, 0, 0);
            flushTxBuffer();
        } catch (IOException | InterruptedException e) {
            logger.error("Error during playback from log: {}", e.getMessage(), e);
        }
    }

    private boolean isValidPosition(float yaw, float roll, float pitch) {
        float minPosition = -180, maxPosition = 180;
        return yaw >= minPosition && yaw <= maxPosition &&
                roll >= minPosition && roll <= maxPosition &&
                pitch >= minPosition && pitch <= maxPosition;
    }

    private boolean isValidSpeed(float yawSpeed, float rollSpeed, float pitchSpeed) {
        float minSpeed = -100, maxSpeed = 100;
        return yawSpeed >= minSpeed && yawSpeed <= maxSpeed &&
                rollSpeed >= minSpeed && rollSpeed <= maxSpeed &&
                pitchSpeed >= minSpeed && pitchSpeed <= maxSpeed;
    }

    /**
     * Sends the fixed text as it stands, without the header, sequence number or CRCs that
     * assembleCanMsg adds.
     */
    public void flushTxBuffer() {
        String cmd = "AA:03:0E:00:FF";
        try {
            sendCmd(cmd);
            logger.debug("Transmit buffer flushed.");
        } catch (Exception e) {
            logger.error("Error flushing transmit buffer: {}", e.getMessage(), e);
        }
    }
}
