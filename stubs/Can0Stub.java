/*
 * Stand-in for the CAN bus can0 with one RS4 gimbal on it, for machines without SocketCAN
 * (started by stubs/with-can0; JDK only: java stubs/Can0Stub.java). Members are the programs
 * loaded with stubs/can0.c: they join on 127.0.0.1 with an empty datagram, and each 16-byte
 * frame one member sends goes on to every other member. The gimbal puts each member's 0x223
 * frames together into messages, checks their CRC-16 and CRC-32, acts on them and answers pose
 * and focus queries on 0x222 to every member. Setting: CAN0_STUB_PORT (default 29536).
 */
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class Can0Stub {

    private static final int SEND_ID = 0x223;
    private static final int RECV_ID = 0x222;
    private static final int FRAME_SIZE = 16;
    private static final int HEADER_SIZE = 12;
    private static final int REPLY_TYPE = 0x20;

    private static final Map<SocketAddress, ByteArrayOutputStream> members = new LinkedHashMap<>();
    private static DatagramSocket socket;
    // The gimbal: pose in tenths of a degree, focus motor position
    private static short yaw, roll, pitch;
    private static int focus;

    public static void main(String[] args) throws Exception {
        String port = System.getenv().getOrDefault("CAN0_STUB_PORT", "29536");
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
        say("bus on 127.0.0.1:" + port);
        byte[] received = new byte[64];
        while (true) {
            DatagramPacket packet = new DatagramPacket(received, received.length);
            socket.receive(packet);
            SocketAddress from = packet.getSocketAddress();
            if (packet.getLength() == 0) {
                members.put(from, new ByteArrayOutputStream());
                socket.send(new DatagramPacket(new byte[0], 0, from));
            } else if (packet.getLength() == FRAME_SIZE && members.containsKey(from)) {
                byte[] frame = Arrays.copyOf(received, FRAME_SIZE);
                for (SocketAddress member : members.keySet()) {
                    if (!member.equals(from)) {
                        socket.send(new DatagramPacket(frame, FRAME_SIZE, member));
                    }
                }
                ByteBuffer fields = ByteBuffer.wrap(frame).order(ByteOrder.nativeOrder());
                if (fields.getInt(0) == SEND_ID) {
                    ByteArrayOutputStream pending = members.get(from);
                    pending.write(frame, 8, Math.min(frame[4], 8));
                    takeMessages(pending);
                }
            }
        }
    }

    /** Acts on each whole message in a member's bytes; bytes that start no valid header are skipped. */
    private static void takeMessages(ByteArrayOutputStream pending) throws Exception {
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (true) {
            while (start < bytes.length && bytes[start] != (byte) 0xAA) {
                start++;
            }
            if (bytes.length - start < HEADER_SIZE) {
                break;
            }
            int length = u16(bytes, start + 1);
            if (crc16(bytes, start, 10) != u16(bytes, start + 10) || length < HEADER_SIZE + 6) {
                say("dropped a message: header CRC-16 or length wrong");
                start++;
                continue;
            }
            if (bytes.length - start < length) {
                break;
            }
            byte[] message = Arrays.copyOfRange(bytes, start, start + length);
            start += length;
            if (crc32(message, length - 4) != (ByteBuffer.wrap(message, length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL)) {
                say("dropped a message: CRC-32 wrong");
            } else {
                act(message);
            }
        }
        pending.reset();
        pending.write(bytes, start, bytes.length - start);
    }

    private static void act(byte[] message) throws Exception {
        String command = String.format("%02X:%02X", message[12], message[13]);
        ByteBuffer data = ByteBuffer.wrap(message, 14, message.length - 18).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (command) {
            case "0E:00":
                // Takes the new pose at once and only prints the control and time bytes, whereas a
                // real gimbal turns to the pose over time.
                yaw = data.getShort(0);
                roll = data.getShort(2);
                pitch = data.getShort(4);
                say(String.format("position yaw %.1f roll %.1f pitch %.1f ctrl %d time %d",
                        yaw / 10f, roll / 10f, pitch / 10f, data.get(6), data.get(7) & 0xFF));
                break;
            case "0E:01":
                // Only prints the speeds and leaves the stored pose unchanged, whereas a real
                // gimbal keeps turning at them.
                say(String.format("speed yaw %.1f roll %.1f pitch %.1f ctrl 0x%02X",
                        data.getShort(0) / 10f, data.getShort(2) / 10f, data.getShort(4) / 10f, data.get(6)));
                break;
            case "0E:02":
                reply(message, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0).put((byte) 1).putShort(yaw).putShort(roll).putShort(pitch));
                break;
            case "0E:10":
                focus = data.getShort(0);
                say("focus " + focus);
                break;
            case "0E:12":
                if (data.get(0) == 1) {
                    focus = data.getShort(3);
                    say("focus " + focus);
                }
                reply(message, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(focus));
                break;
            default:
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < data.limit(); i++) {
                    hex.append(String.format(" %02X", data.get(i)));
                }
                say("command " + command + " data" + hex);
        }
    }

    /** Answers a request on 0x222, to every member, with its sequence number and command. */
    private static void reply(byte[] request, ByteBuffer data) throws Exception {
        int length = HEADER_SIZE + 2 + data.capacity() + 4;
        ByteBuffer message = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        message.put((byte) 0xAA).putShort((short) length).put((byte) REPLY_TYPE).put(new byte[4])
                .put(request[8]).put(request[9]);
        message.putShort((short) crc16(message.array(), 0, 10));
        message.put(request[12]).put(request[13]).put(data.array());
        message.putInt((int) crc32(message.array(), length - 4));
        for (int offset = 0; offset < length; offset += 8) {
            int size = Math.min(8, length - offset);
            ByteBuffer frame = ByteBuffer.allocate(FRAME_SIZE).order(ByteOrder.nativeOrder());
            frame.putInt(RECV_ID).put((byte) size).position(8);
            frame.put(message.array(), offset, size);
            for (SocketAddress member : members.keySet()) {
                socket.send(new DatagramPacket(frame.array(), FRAME_SIZE, member));
            }
        }
    }

    /** Polynomial 0x1021, initial value 0xFFFF, not reflected, no final XOR. */
    private static int crc16(byte[] bytes, int offset, int count) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + count; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static long crc32(byte[] bytes, int count) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, count);
        return crc.getValue();
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    private static void say(String line) {
        System.out.println("can0 stand-in: " + line);
    }
}
