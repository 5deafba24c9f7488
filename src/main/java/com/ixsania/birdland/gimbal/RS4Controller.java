package com.ixsania.birdland.gimbal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import tel.schich.javacan.CanChannels;
import tel.schich.javacan.CanFrame;
import tel.schich.javacan.NetworkDevice;
import tel.schich.javacan.RawCanChannel;

public class RS4Controller implements RS4ControllerInterface, AutoCloseable{

  private RawCanChannel bus;
  private final int sendId = 0x223;                          // CAN bus ID for sending data
  private final int recvId = 0x222;
  private final int FRAME_LEN = 8;
  //transfer type
  private final int NORMAL_SEND = 0x00;
  private final int SINGLE_SEND = 0x01;
  //CAN frame type
  private final int DATA_FRAME = 0x00;
  private final int REMOTE_FRAME = 0x01;
  private final int STD_FRAME = 0x00;
  private final int EXT_FRAME = 0x01;

  private List<List<String>> canRecvMsgBuffer = new ArrayList<>();
  private List<Integer> canRecvMsgLenBuffer = new ArrayList<>();
  // Buffer length; once the buffer reaches the max length, old data is discarded
  private final int canRecvBufferLen = 10;

  private final int cmdCallbackPosControl = 0xE00;
  private final int cmdCallbackSpeedControl = 0xE01;
  private final int cmdCallbackGetGimbalInfo = 0xE02;
  private final int cmdCallbackSetAngleLimit = 0xE03;
  private final int cmdCallbackGetAngleLimit = 0xE04;
  private final int cmdCallbackSetMotorStrength = 0xE05;
  private final int cmdCallbackGetMotorStrength = 0xE06;
  private final int cmdCallbackSetPush = 0xE07;
  private final int cmdCallbackPushData = 0xE08;

  private final int cmdCallbackCameraControl = 0xD00;
  private final int cmdCallbackFocusControl = 0xD01;

  private volatile boolean shutdown = false;

  static final int CRC16_POLYNOMIAL = 0x1021;
  static final int CRC_INIT = 0xFFFF;

  private int focus = 0;


  private final long requestInterval = 100; // in ms

  private int lastMsgId = 0;
  private int msgId = 0;

  private static float yaw = 0;
  private static float pitch = 0;
  private static float roll = 0;
  private static byte timeForAction = 20;
  private static float yawSpeed = 0;
  private static float pitchSpeed = 0;
  private static float rollSpeed = 0;

  private final int canId = 0x223;
  private RawCanChannel channel;

  private int seqInitData = 2;
  private SeqNumberGenerator seqGen = new SeqNumberGenerator(seqInitData);

  private static CrcCalculator crcCalc = new CrcCalculator();

  public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
  public ExecutorService executor = Executors.newSingleThreadExecutor();

  // Private constructor to prevent instantiation
  private RS4Controller(String canBus) {
    try {
        NetworkDevice device = NetworkDevice.lookup(canBus);
        channel = CanChannels.newRawChannel(device);
        System.out.println("CAN bus " + canBus + " initialized successfully.");
    } catch (IOException e) {
        System.err.println("Error initializing CAN bus: " + e.getMessage());
        // Without a channel every read and write would fail, so the process exits.
        System.exit(1);
    }

    // Shutdown hook
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        System.out.println("Shutdown hook triggered.");
        shutdown();  // Ensure resources are cleaned up
    }));

    startTasks();
  }

  // Static Singleton Helper Class 
  private static class SingletonHelper {
      /**
       * The controller, its channel and its threads are created on the first getInstance call, and
       * class initialization makes that happen once.
       */
      private static final RS4Controller INSTANCE = new RS4Controller("can0");
  }

  // Public method to provide access to the Singleton instance
  public static RS4Controller getInstance() {
      return SingletonHelper.INSTANCE;
  }


  private void startTasks() {
    executor.submit(() -> {
      canCallback();
    });

    System.out.println("canCallBack thread started...");

    // Schedule periodic data requests
    scheduler.scheduleAtFixedRate(this::requestCurData, 0, requestInterval, TimeUnit.MILLISECONDS);

  }


  @Override
  public boolean isShutdown(){
    return shutdown;
  }

  /**
   * Shuts down the RS4Controller, stopping the scheduled tasks.
   */
  @Override
  public void shutdown() {
    System.out.println("Shutting down RS4Controller...");
    shutdown = true;

    // Shutdown ScheduledExecutorService
    scheduler.shutdown();
    // The scheduler gets up to 5 seconds to finish its current request before being forced.
    try {
        if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
            scheduler.shutdownNow();
        }
        executor.shutdown();
    } catch (InterruptedException e) {
        scheduler.shutdownNow();
        executor.shutdownNow();
    }

    closeCanChannel();

    System.out.println("RS4Controller shut down successfully.");
  }

  /**
   * Closes the CAN channel as close() does; canCallback then stops reading.
   */
  private void closeCanChannel() {
    try {
      close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends a CAN message through the CAN interface.
   * @param canId CAN frame ID.
   * @param data Data to send.
   * @throws IOException If the CAN channel encounters an error.
   */
  private void sendCanMessage(int canId, byte[] data) throws IOException {
    // This sends a single frame; longer payloads go through sendData, which splits them.
    if (data.length > FRAME_LEN) {
        throw new IOException("Message size too large for CAN frame.");
    }
    
    // Create a CAN frame
    CanFrame frame = CanFrame.create(canId, (byte) 0, data);
    channel.write(frame);
    
    System.out.println("Sent CAN frame: " + frame);
  }

  /**
   * Starts a listener to handle incoming CAN messages.
   */
  private void startCanListener() {
    new Thread(() -> {
        try {
            while (true) {
                CanFrame frame = channel.read();
                if (frame != null && frame.getId() == recvId) {
                    System.out.println("Received frame: " + frame);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }).start();
  }

  /**
   * Flushes the CAN transmit buffer to ensure all outgoing messages are sent.
   */
  private void flushTxBuffer() {
    System.out.println("Flushing CAN TX buffer...");
    // This is typically managed by the CAN driver, so it may not be required here.
  }

  /**
   * Implements {@link AutoCloseable} to ensure resources are cleaned up.
   */
  @Override
  public void close() throws Exception {
      if (channel != null && channel.isOpen()) {
          System.out.println("Closing CAN channel...");
          channel.close();
      }
  }

  /**
   * Nothing prints unless this local flag is set to true.
   */
  private void debugPrint(String debugMsg) {
    boolean debug = false;
    if (debug) System.out.println(debugMsg);
  }

  /**
   * This runs every 100 ms. Exceptions are caught here because scheduleAtFixedRate cancels all
   * later runs once a run throws.
   */
  private void requestCurData() {
    try {
        getPosData();
        getFocPosData();
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  private String assembleCanMsg(String cmdType, String cmdSet, String cmdId, String data) {
    StringBuilder canFrameData;

    if (data.isEmpty()) {
      canFrameData = new StringBuilder(String.format("{prefix}:%s:%s", cmdSet, cmdId));
    } else {
      canFrameData = new StringBuilder(String.format("{prefix}:%s:%s:%s", cmdSet, cmdId, data));
    }

    // Each colon-separated part is one byte, and the {prefix} placeholder counts as one part. The
    // +15 covers the 12-byte header it expands to (ten fields plus the CRC16, as validateApiCall
    // reads them) and the 4-byte CRC32, minus the placeholder. For getPosData, "{prefix}:0E:02:01"
    // has 4 parts, so the message is 19 bytes.
    int cmdLength = canFrameData.toString().split(":").length + 15; // Adjust for header size

    String seqNum = seqGen.generateSeqNum();

    // Build the CAN frame header
    StringBuilder canFrameHeader = new StringBuilder();

    byte header = (byte) 0xAA;                                               // 1 Byte
    byte enc = (byte) (STD_FRAME << 5 | DATA_FRAME << 4 | NORMAL_SEND);     // 1 Byte
    byte res1 = 0x00;
    byte res2 = 0x00;
    byte res3 = 0x00;

    // The length goes out low byte first. The CRC16 argument is evaluated after the earlier
    // appends in this chain, so it covers the header text from AA through the sequence number and
    // its trailing colon. That text is still lowercase hex, because upper-casing happens
    // afterwards.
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

    String headerStr = canFrameHeader.toString().toUpperCase(Locale.ROOT);
    // Replace {prefix} with the header string
    String wholeCanFrame = canFrameData.toString().replace("{prefix}", headerStr);

    // Calculate CRC32 and append
    wholeCanFrame += ":" + CrcCalculator.calcCrc32(wholeCanFrame);

    return wholeCanFrame;
  }

  /**
   * This uses the last stored time-for-action, which starts at 20, with control byte 0x01.
   */
  void setPosControl(float yaw, float roll, float pitch) {
    byte ctrl_byte = 0b00000001;  // 1 byte
    setPosControl(yaw,roll,pitch,ctrl_byte, getTimeForAction());
  }

  private void setPosControl(float yaw, float roll, float pitch, byte timeForAction) {
    byte ctrl_byte = 0b00000001;  // 1 byte
    setPosControl(yaw,roll,pitch,ctrl_byte, timeForAction);
  }



  // For predictability, all controller mode setters take degree inputs
  // and convert to the necessary units of the gimbal.
  private void setPosControl(float yaw, float roll, float pitch, byte ctrlByte, byte timeForAction) {

    // This is stored in the static field, so it also becomes the time used by later three-argument
    // calls.
    RS4Controller.timeForAction = timeForAction;
  
    int yawInt = (int) (yaw * 10);
    int rollInt = (int) (roll * 10);
    int pitchInt = (int) (pitch * 10);
    
    ByteBuffer buffer = ByteBuffer.allocate((Short.BYTES * 3) + Byte.BYTES + Byte.BYTES); 
    buffer.order(ByteOrder.LITTLE_ENDIAN);
        
    // Degrees are sent as tenths, truncated toward zero, in signed little-endian int16. For
    // example, 12.34 becomes 123 (7B:00) and -0.15 becomes -1 (FF:FF). The short cast wraps
    // anything beyond about ±3276.7 degrees. The payload is 9 bytes: yaw, roll, pitch, control
    // byte, time.
    buffer.putShort((short) yawInt);
    buffer.putShort((short) rollInt);
    buffer.putShort((short) pitchInt);
    buffer.put(ctrlByte);
    buffer.put(timeForAction);

    String cmdData = convertToHexWithColon(buffer.array()); 
    String cmd = assembleCanMsg("03", "0E", "00", cmdData); 

    try { 
      sendCmd(cmd);
    } catch (Exception e) { 
      e.printStackTrace();
    }
    

    debugPrint(String.format("Sent position control - Yaw: %.1f, Roll: %.1f, Pitch: %.1f", yaw, roll, pitch));
  }

  /**
   * For example, {0x7B, -1} gives "7B:FF", because negative bytes print as their unsigned value.
   */
  private static String convertToHexWithColon(byte[] data) {
    return IntStream.range(0, data.length)
            .mapToObj(i -> String.format("%02X", data[i]))
            .collect(Collectors.joining(":"));
  }

  void getPosData() {
    ByteBuffer buffer = ByteBuffer.allocate(Byte.BYTES);
    
    byte dataLen = 1;
    buffer.put(dataLen);

    byte[] hexData = buffer.array();
    StringBuilder packData = new StringBuilder();
    for (byte b : hexData) {
        packData.append(String.format("%02X", b));  // Convert each byte to hex
    }

    String cmdData = packData.toString();
    String cmd = assembleCanMsg("03", "0E", "02", cmdData);

    try {
        sendCmd(cmd);
    } catch (Exception e) {
        e.printStackTrace();  // Print stack trace for exceptions
    }
  }

  void setFocControl(int position){
    byte cmd_sub_id = 1;
    byte ctl_type = 0;
    byte data_length = 2;

    setFocControl(position,cmd_sub_id, ctl_type, data_length);
  }

  private void setFocControl(int position, byte cmdSubId, byte ctlType, byte dataLength) {
    // Both bounds are inclusive. 2048 is sent as 01:00:02:00:08: sub ID, type, length, then the
    // position low byte first.
    if (position < 0 || position > 4096) {
      throw new IllegalArgumentException("Position must be between 0 and 4096.");
    }
    
    // 5 bytes: 1 for cmd_sub_id, 1 for ctl_type, 1 for data_length, and 2 for the int16_t position
    ByteBuffer buffer = ByteBuffer.allocate(5);
    buffer.order(ByteOrder.LITTLE_ENDIAN);  // Use little-endian to match the C-style struct

    buffer.put(cmdSubId);
    buffer.put(ctlType);
    buffer.put(dataLength);
    buffer.putShort((short) position);  // Cast int to short (int16_t equivalent)

    String cmd = convertToHexWithColon(buffer.array());
    cmd = assembleCanMsg("03", "0E", "12", cmd);  
    System.out.println("cmd:             " + cmd);

    try {
      sendCmd(cmd);
    } catch (Exception e) {
      e.printStackTrace();
    }
    debugPrint(String.format("Sent focus control - Position: %d", position));
  }

  private void getFocPosData() {

    ByteBuffer buffer = ByteBuffer.allocate(Byte.BYTES + Byte.BYTES);  // Allocate space for two bytes
    
    // This request shares command ID 0E:12 with focus control. canCallback parses every reply
    // carrying 0E:12 as a focus position.
    byte reserve = 0x15;
    byte motor = 0x00;
    buffer.put(reserve);
    buffer.put(motor);
    

    byte[] hexData = buffer.array();
    StringBuilder packData = new StringBuilder();
    for (byte b : hexData) {
        packData.append(String.format("%02X:", b));  // Convert each byte to hex
    }
    packData.deleteCharAt(packData.length() - 1);  // Remove the last colon

    String cmdData = packData.toString();
    String cmd = assembleCanMsg("03", "0E", "12", cmdData);

    try {
        sendCmd(cmd);
    } catch (Exception e) {
        e.printStackTrace();  // Print stack trace for exceptions
    }

    debugPrint("Sent request for focus position data.");
  }


  @Override
  public void setSpeedControl(float yaw, float roll, float pitch) {
    byte ctrl_byte = (byte) 0x80;
    setSpeedControl(yaw, roll, pitch, ctrl_byte);
  }

  public void setSpeedControl(float yaw, float roll, float pitch, byte ctrlByte) {

    // The speeds are stored before sending, so the speed getters return the last request, even if
    // the send fails.
    yawSpeed = yaw;
    rollSpeed = roll;
    pitchSpeed = pitch;

    int yawInt = (int) (yaw * 10);
    int rollInt = (int) (roll * 10);
    int pitchInt = (int) (pitch * 10);
    
    ByteBuffer buffer = ByteBuffer.allocate((Short.BYTES * 3) + Byte.BYTES);
    buffer.order(ByteOrder.LITTLE_ENDIAN);  // Use little-endian to match the C struct

    // This uses the same tenths encoding as position control, followed only by the control byte,
    // for 7 bytes in all.
    buffer.putShort((short) yawInt);
    buffer.putShort((short) rollInt);
    buffer.putShort((short) pitchInt);
    buffer.put(ctrlByte);

    String cmd = convertToHexWithColon(buffer.array());
    cmd = assembleCanMsg("03", "0E", "01", cmd); 
    System.out.println("cmd:             " + cmd);

    try {
      sendCmd(cmd);
    } catch (Exception e) {
      e.printStackTrace();
    }

    debugPrint(String.format("Sent speed control - Yaw: %.1f, Roll: %.1f, Pitch: %.1f", yaw, roll, pitch));
  }

  public void enableHandPush() {
    String cmd = assembleCanMsg("03", "0E", "07", "01");

    try {
      sendCmd(cmd);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static byte[] colonDelimitedStringToByteArray(String cmd) {
    String[] parts = cmd.split(":");
    byte[] data = new byte[parts.length];
    
    for (int i = 0; i < parts.length; i++) {
      data[i] = (byte) Integer.parseInt(parts[i], 16);  // Convert each part to a byte
    }
    return data;
  }

  private void sendCanFrame(int canId, byte[] data) throws IOException {
    CanFrame frame = CanFrame.create(canId, (byte) 0, data);
    channel.write(frame);
  }

  private String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
        sb.append(String.format("%02X ", b));
    }
    return sb.toString().trim();
  }

  /**
   * Every field must be hex, and the cast keeps only the low 8 bits. Send errors are printed, not
   * thrown, so callers never see them.
   */
  void sendCmd(String cmd) throws Exception {
    List<Byte> data = new ArrayList<>();
    String[] parts = cmd.split(":");
    for (String part : parts) {
        data.add((byte) Integer.parseInt(part, 16));
    }

    // Convert List<Byte> to byte[]
    byte[] byteArray = new byte[data.size()];
    for (int i = 0; i < data.size(); i++) {
        byteArray[i] = data.get(i).byteValue();
    }

    try {
        sendData(sendId, byteArray);
    } catch (IOException e) {
        System.err.println("Failed to send data: " + e.getMessage());
    } catch (Exception e) {
        System.err.println("SendCmd exception: " + e.getMessage());
    }
  }

  /**
   * The encoded message is split into consecutive frames of up to 8 bytes under one ID. For
   * example, 19 bytes become two 8-byte frames and one 3-byte frame. One message at a time, so
   * that the periodic requests' frames do not interleave with a command's.
   */
  private synchronized void sendData(int canId, byte[] data) throws Exception {
    int dataLen = data.length;
    int fullFrameNum = dataLen / FRAME_LEN;
    int leftLen = dataLen % FRAME_LEN;
    int frameNum = (leftLen == 0) ? fullFrameNum : fullFrameNum + 1;

    List<CanFrame> sendBuf = new ArrayList<>();
    int dataOffset = 0;

    // Process full frames (up to 8 bytes each)
    for (int i = 0; i < fullFrameNum; i++) {
        byte[] frameData = new byte[FRAME_LEN];  // Max CAN frame size is 8 bytes
        System.arraycopy(data, dataOffset, frameData, 0, FRAME_LEN);  // Copy 8 bytes
        CanFrame frame = CanFrame.create(canId, (byte)0, frameData);
        sendBuf.add(frame);
        dataOffset += FRAME_LEN;  // Move offset by 8 for each full frame
    }

    // Handle remaining bytes (if any)
    if (leftLen > 0) {
      byte[] frameData = new byte[leftLen];  // Only allocate what's needed
      System.arraycopy(data, dataOffset, frameData, 0, leftLen);
      CanFrame frame = CanFrame.create(canId, (byte)0, frameData);

      sendBuf.add(frame);
    }

    // Send the frames
    for (CanFrame frame : sendBuf) {
        try {
            channel.write(frame);  // Send frame to the channel
        } catch (Exception e) {
            System.out.println("Message NOT sent: " + e.getMessage());
        }
    }

  
  }

  /**
   * This runs on the single executor thread until shutdown or close. Exceptions are printed and
   * the loop continues, so one bad frame does not stop reception.
   */
  private void canCallback() {
    while (!shutdown && channel.isOpen()) {
      try {
        if(lastMsgId > 0x10000) {
          lastMsgId = 0x00;
          debugPrint("lastMsgId reset to 0");
        }

        // Read an incoming frame from the channel
        CanFrame frame = channel.read();
        
        if (frame != null && frame.getId() == recvId) {
          // Convert CAN frame data to byte array
          ByteBuffer dataBuffer = ByteBuffer.allocate(64);  // Allocate a buffer to hold frame data
          frame.getData(dataBuffer);  // Fill the buffer with frame data
          byte[] frameData = new byte[dataBuffer.position()];  // Create a byte array of the correct length
          
          dataBuffer.flip();  // Flip the buffer to read mode
          dataBuffer.get(frameData);  // Copy data into the byte array
          
          // Convert data to hex format for buffering
          List<String> hexData = new ArrayList<>();
          for (byte b : frameData) {
            hexData.add(String.format("%02X", b));  // Convert each byte to hex
          }

          // Add data and length to buffers
          canRecvMsgBuffer.add(hexData);
          canRecvMsgLenBuffer.add(frame.getDataLength());  // Store the data length
        
          // Limit buffer size
          if (canRecvMsgBuffer.size() > canRecvBufferLen) {
            canRecvMsgBuffer.remove(0);  // Remove the oldest entry
            canRecvMsgLenBuffer.remove(0);  // Remove the oldest length entry
          }

          // Assemble full frames
          List<List<String>> fullMsgFrames = canBufferToFullFrame();
          for (List<String> fullFrame : fullMsgFrames) {
            debugPrint("Full CAN Frame: " + String.join(":", fullFrame));

            // Validate the frame
            if (validateApiCall(fullFrame)) {
              // Extract message ID
              int curMsgId = Integer.parseInt(fullFrame.get(9) + fullFrame.get(8), 16);
              debugPrint("Current Message ID: " + curMsgId);
              lastMsgId = curMsgId;

              // Extract request data and process accordingly
              String requestData = String.join(":", fullFrame.subList(12, 14));
              debugPrint("Request Data: " + requestData);

              // Parse position response
              if (requestData.equals("0E:02")) {
                parsePositionResponse(fullFrame);
              }
              // Parse focus motor response
              else if (requestData.equals("0E:12")) {
                parseFocusMotorResponse(fullFrame);
              }
            } else {
              debugPrint("Invalid message, failed validation.");
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch(Exception e) {
        e.printStackTrace();
        System.out.println("ERROR in canCallBack");
      }
    }
  }

  // Utility method to get a sublist with error handling
  private static <T> List<T> getSublist(List<T> list, int start, int end) {
    // This returns an empty list instead of throwing on a bad range. Otherwise the result is a
    // view backed by the input list.
    if (list == null || list.isEmpty()) {
      System.out.println("The list is either null or empty.");
      return Collections.emptyList();
    }
    
    if (start < 0 || start > end || end > list.size()) {
      System.out.println("Invalid start or end index.");
      return Collections.emptyList();
    }
    
    return list.subList(start, end);
  }

  /**
   * Each buffered payload is cut to its recorded length. A payload whose first byte is AA opens a
   * new message, and later payloads are appended to the newest one. Payloads seen before any AA
   * are dropped. A continuation payload that happens to begin with AA also opens a new message. A
   * zero-length payload makes get(0) throw, which canCallback catches.
   */
  private List<List<String>> canBufferToFullFrame() {
    // Group buffered CAN messages into full frames, each starting with 0xAA
    List<List<String>> fullFrames = new ArrayList<>();
    int fullFrameCounter = 0;
  
    // Truncate valid Data by its delivered actual length
    for (int i = 0; i < canRecvMsgBuffer.size(); i++) {
      List<String> msg = canRecvMsgBuffer.get(i);
      int length = canRecvMsgLenBuffer.get(i);
  
      // Truncate the message to the specified length
      List<String> truncatedMsg = msg.subList(0, length);
  
      // Check if the message starts with 0xAA
      if (truncatedMsg.get(0).equals("AA")) {
        fullFrames.add(new ArrayList<>(truncatedMsg));  // Start a new frame
        fullFrameCounter += 1;
      } else if (fullFrameCounter > 0) {
        // Append to the current last frame if ongoing
        fullFrames.get(fullFrameCounter - 1).addAll(truncatedMsg);
      }
    }
  
    return fullFrames;
  }

  private String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
        sb.append(String.format("%02X", b));
        sb.append(":");
    }
    // Remove the last ":"
    return sb.toString().substring(0, sb.length() - 1);
  }

  private static String byteArrayToHex(byte[] byteArray) {
    StringBuilder hexString = new StringBuilder();
    for (byte b : byteArray) {
      // Convert each byte to a 2-digit hex string
      String hex = String.format("%02X", b);
      hexString.append(hex).append(" ");  // Add space between bytes for readability
    }
    return hexString.toString().trim();  // Remove trailing space
  }

  private String[] concatenateArrays(String[] first, String[] second) {
    // Get the lengths of both arrays
    int aLen = first.length;
    int bLen = second.length;
  
    // Create a new array with a length that is the sum of both input arrays
    String[] result = new String[aLen + bLen];
  
    // Copy elements from the first array
    System.arraycopy(first, 0, result, 0, aLen);
  
    // Copy elements from the second array
    System.arraycopy(second, 0, result, aLen, bLen);
  
    return result;
  }

  /**
   * The four bytes just before the CRC32 hold the position, low byte first: "00:08:00:00" gives
   * 0x800 = 2048. A top byte of 80 or more exceeds parseInt's int range and throws; canCallback
   * catches that.
   */
  private void parseFocusMotorResponse(List<String> hexData) {
    if (hexData.size() < 8) {
      debugPrint("Invalid data length for focus motor response.");
      return;
    }

    // Extract relevant portion of data
    List<String> posData = hexData.subList(hexData.size() - 8, hexData.size() - 4);
    debugPrint("Focus Motor Response: " + hexData);
    debugPrint("Position Data: " + posData);

    // Convert hex strings to an integer value
    int value = Integer.parseInt(posData.get(3) + posData.get(2) + posData.get(1) + posData.get(0), 16);
    debugPrint("Focus Motor Position Value: " + value);

    updateFocusMotor(value);
  }

  private void updateFocusMotor(int position) {
    focus = position;
  }

  /**
   * Yaw, roll and pitch are three little-endian int16 values at bytes 16 to 21, in tenths of a
   * degree. Raw values above 1800 are negatives in two's complement: "F6:FF" reads as 65526, minus
   * 65536 gives -10, which is -1.0 degree. A message shorter than 22 bytes gets an empty sublist,
   * and the get calls throw; canCallback catches that.
   */
  private void parsePositionResponse(List<String> hexData) {
    if (hexData.size() < 16) {
      debugPrint("Invalid data length for position response.");
      return;
    }

    // Extract the data field for yaw, roll, and pitch
    List<String> dataField = getSublist(hexData, 16, 22);

    // Convert hex strings to integers for yaw, roll, and pitch
    int yaw = Integer.parseInt(dataField.get(1) + dataField.get(0), 16);
    int roll = Integer.parseInt(dataField.get(3) + dataField.get(2), 16);
    int pitch = Integer.parseInt(dataField.get(5) + dataField.get(4), 16);

    // Adjust values to be within the correct range
    if (yaw > 1800) yaw -= 65536;
    if (roll > 1800) roll -= 65536;
    if (pitch > 1800) pitch -= 65536;

    // Scale down the values
    float scaledYaw = scaleValue(yaw);
    float scaledRoll = scaleValue(roll);
    float scaledPitch = scaleValue(pitch);

    // Log the parsed values
    debugPrint("Parsed Position - Yaw: " + scaledYaw + ", Roll: " + scaledRoll + ", Pitch: " + scaledPitch);
    // Update the position values in the application
    updatePosition(scaledYaw, scaledRoll, scaledPitch);
  }

  // Helper method to scale a value
  private float scaleValue(int rawValue) {
    return rawValue / 10.0f;
  }

  // Helper method to update the position in the application
  private void updatePosition(float yaw, float roll, float pitch) {
    RS4Controller.yaw = yaw;
    RS4Controller.roll = roll;
    RS4Controller.pitch = pitch;
    debugPrint("Parsed Yaw: " + RS4Controller.yaw + ", Roll: " + RS4Controller.roll + ", this.Pitch: " + pitch);
  }

  @Override
  public float getYaw() {
    return yaw;
  }

  @Override
  public float getRoll() {
    return roll;
  }

  @Override
  public float getPitch() {
    return pitch;
  }

  @Override
  public float getYawSpeed() {
    return yawSpeed;
  }

  @Override
  public float getRollSpeed() {
    return rollSpeed;
  }

  @Override
  public float getPitchSpeed() {
    return pitchSpeed;
  }

  @Override
  public void showGUI(){
    RS4ControllerGUI.showGUI();
  }
  @Override
  public void hideGUI() {
    RS4ControllerGUI.hideGUI();
  }

  @Override
  public float[] getPose(){
    return new float[]{getYaw(), getRoll(), getPitch()};
  }

  @Override
  public void setPose(float yaw, float roll, float pitch){
    setPosControl(yaw, roll, pitch);
  }

  @Override
  public void setDeltaPose(float deltaYaw, float deltaRoll, float deltaPitch){
    // Deltas apply to the last pose reported by the gimbal, refreshed about every 100 ms, not to
    // the last commanded target.
    setPosControl(getYaw() + deltaYaw, getRoll() + deltaRoll, getPitch() + deltaPitch);
  }

  @Override
  public float getFocus(){
    return focus;
  }

  @Override
  public String ping(){
    return "Hello from RS4Controller -- my current pose is (y,r,p) " + this.getYaw() + ", " + this.getRoll() + ", " + this.getPitch();
  }

  @Override
  public void setFocus(int focus){
    // Only the local value changes; no command is sent, and the next focus reply overwrites it.
    this.focus = focus;
  }

  @Override
  public byte getTimeForAction() {
    return timeForAction;
  }

  public void setTimeForAction(byte timeForAction) {
    RS4Controller.timeForAction = timeForAction;
  }

  public static void main(String[] args) {
  
    // Wrap the entire operation in a try-catch block to handle checked exceptions
    try {
        // Get the singleton instance of the controller
        RS4Controller controller = RS4Controller.getInstance();
    
        // Input scanner for user interaction
        Scanner scanner = new Scanner(System.in);

        // Select command mode
        System.out.println("CommandID: ");
        int mode = scanner.nextInt();
        scanner.nextLine();  // Consume the newline left by nextInt()
    
        // Mode 0: Position control
        if (mode == 0) {
          while (true) {
            System.out.println("Enter a string (yaw,roll,pitch) float: ");
            String testString = scanner.nextLine();
            String[] inputValues = testString.split(",");
            
            if (inputValues.length == 3) {
              float yaw = Float.parseFloat(inputValues[0]);
              float roll = Float.parseFloat(inputValues[1]);
              float pitch = Float.parseFloat(inputValues[2]);
              
              // Validate position values
              if (isValidPosition(yaw, roll, pitch)) {
                // ±180 degrees keeps the tenths value well inside int16.
                controller.setPosControl(yaw, roll, pitch);
              } else {
                System.out.println("Values out of bound");
              }
            } else {
              System.out.println("Not enough values");
            }
          }
        }

        // Mode 1: Speed control
        if (mode == 1) {
          while (true) {
            System.out.println("Enter a string (yawSpeed,rollSpeed,pitchSpeed) float: ");
            String testString = scanner.nextLine();
            String[] inputValues = testString.split(",");
           
              
            if (inputValues.length == 3) {
              float yawSpeed = Float.parseFloat(inputValues[0]);
              float rollSpeed = Float.parseFloat(inputValues[1]);
              float pitchSpeed = Float.parseFloat(inputValues[2]);
              
              // Validate speed values
              if (isValidSpeed(yawSpeed, rollSpeed, pitchSpeed)) {
                // setSpeedControl itself does not check this ±360 range.
                controller.setSpeedControl(yawSpeed, rollSpeed, pitchSpeed);
              } else {
                System.out.println("Values out of bound");
              }
            } else {
              System.out.println("Not enough values");
            }
          }
        }

        // Mode 2: Focus control
        if (mode == 2) {
          while (true) {
            System.out.println("Enter a motor position [0-4096]: ");
            String testString = scanner.nextLine();
            String[] inputValues = testString.split(",");
            
            if (inputValues.length == 1) {  // Fixed length condition for focus control input
              int focusPosition = Integer.parseInt(inputValues[0]);
          
              // Validate focus position value
              if (focusPosition >= 0 && focusPosition <= 4096) {
                controller.setFocControl(focusPosition);
              } else {
                System.out.println("Values out of bound");
              }
            } else {
              System.out.println("Not enough values");
            }
          }
        }

        // Mode 3: Log the current pose and focus to dji.log
        if (mode == 3) {
          System.out.println("Starting to log...");

          Thread.sleep(1000);

          // The log starts empty on each mode-3 run, and every row then appends to it.
          Files.deleteIfExists(Paths.get("dji.log"));
          controller.flushTxBuffer();
          Files.createFile(Paths.get("dji.log"));
          while(true) {
              // Prepare the output string
              String output = String.format("Pitch: %.2f, Yaw: %.2f, Roll: %.2f, Focus: %d",
                      controller.getPitch(), controller.getYaw(), controller.getRoll(),
                      (int) controller.getFocus());
              // Print to terminal
              System.out.println(output);
    
              // Use BufferedWriter for efficient file writing
              try (BufferedWriter logFile = new BufferedWriter(new FileWriter("dji.log", true))) {
                  // Columns are yaw, pitch, roll, focus, truncated to whole units, and playback
                  // reads them in that order.
                  logFile.write(String.format("%d,%d,%d,%d%n",
                          (int) controller.getYaw(),
                          (int) controller.getPitch(),
                          (int) controller.getRoll(),
                          (int) controller.getFocus()));
              }
              // Pause the thread for 50 milliseconds
              Thread.sleep(50);

          }

          
        }

        // Mode 4: Request position data on demand
        if (mode == 4) {
          while (true) {
            System.out.println("Enter any number to elicit a getPos() [0-4096]: ");
            String testString = scanner.nextLine();
            String[] inputValues = testString.split(",");
            
            if (inputValues.length == 1) {
              int focusPosition = Integer.parseInt(inputValues[0]);
          
              // Validate the entered value
              if (focusPosition >= 0 && focusPosition <= 4096) {
                // The reply arrives through canCallback, so the 2-second wait gives it time to be
                // parsed before yaw is printed.
                controller.getPosData();
                // Add a sleep interval to allow data to be processed
                try {
                  Thread.sleep(2000);  // Sleep for 2 seconds
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
                System.out.println("Current gimbal pose: " + RS4Controller.yaw);
              } else {
                System.out.println("Values out of bound");
              }
            } else {
              System.out.println("Not enough values");
            }
          }
        }
    
        // Any other mode: play back dji.log
        while(true) {
          // This is reached only for modes other than 0 to 4, since those modes loop forever.
          try (BufferedReader br = new BufferedReader(new FileReader("dji.log"))) {
              String line;
              while ((line = br.readLine()) != null) {
                  String[] row = line.split(",");
                  float y = Float.parseFloat(row[0]);
                  float p = Float.parseFloat(row[1]);
                  float r = Float.parseFloat(row[2]);
                  int f = Integer.parseInt(row[3]);
                  
                  // setPosControl takes yaw, roll, pitch, so the file's second and third columns
                  // are swapped here.
                  controller.setPosControl(y, r, p);
                  controller.setFocControl(f);
                  // Rows logged every 50 ms are replayed every 100 ms plus send time, so playback
                  // takes at least twice as long as the recording.
                  Thread.sleep(100);
              }
          } catch (IOException e) {
              e.printStackTrace();
              // A read error, such as a missing dji.log, ends playback.
              break;
          }
      
          System.out.println("Playback complete, returning to home...");
          controller.setPosControl(0,0,0);
          controller.flushTxBuffer();
          break;
        }
      } catch (Exception e) { // Catch any remaining exceptions
        e.printStackTrace();  // Print the exception's stack trace
      } 

  }

  /**
   * This checks the CRC32 over all but the last four bytes, then the CRC16 over bytes 0 to 9
   * against bytes 10 and 11. Both comparisons are string equality, so CrcCalculator output must
   * use the same upper-case, colon-separated two-digit form as the received bytes.
   */
  private boolean validateApiCall(List<String> dataFrame) {
    if (dataFrame.size() < 8) {
      debugPrint("Invalid data: insufficient length.");
      return false;
    }
  
    // Extract and verify the CRC32 checksum
    String checkSum = String.join(":", dataFrame.subList(dataFrame.size() - 4, dataFrame.size()));
    String data = String.join(":", dataFrame.subList(0, dataFrame.size() - 4));
    
    if (!checkSum.equals(CrcCalculator.calcCrc32(data))) {
      debugPrint("CRC32 validation failed.");
      return false;
    }
  
    // Extract and verify the header checksum
    String header = String.join(":", dataFrame.subList(0, 10));
    String headerCheckSum = String.join(":", dataFrame.subList(10, 12));
    
    if (!headerCheckSum.equals(CrcCalculator.calcCrc16(header))) {
      debugPrint("CRC16 validation failed.");
      return false;
    }
  
    debugPrint("Validated API call.");
    return true;
  }

  private static boolean isValidPosition(float yaw, float roll, float pitch) {
    return (yaw >= -180 && yaw <= 180) &&
           (roll >= -180 && roll <= 180) &&
           (pitch >= -180 && pitch <= 180);
  }

  private static boolean isValidSpeed(float yaw, float roll, float pitch) {
    return (yaw >= -360 && yaw <= 360) &&
           (roll >= -360 && roll <= 360) &&
           (pitch >= -360 && pitch <= 360);
  }
}
