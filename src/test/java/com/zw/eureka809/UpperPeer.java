package com.zw.eureka809;

import com.zw.common.utils.CrcUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * A superior platform for tests: its own JT/T 809 frame writer and reader over one socket, either the
 * main link it accepts or a branch link it dials.
 */
class UpperPeer implements AutoCloseable {

    /**
     * time is 0 for a 2013 frame, which has no time field.
     */
    record Frame(int msgId, int sn, int centerId, int encryptFlag, long time, byte[] body) {
        ByteBuffer buffer() {
            return ByteBuffer.wrap(body);
        }
    }

    final boolean v2019;
    final int centerId;
    private final ServerSocket server;
    private Socket socket;
    /** Serial of the next frame sent. */
    int sn;

    private UpperPeer(ServerSocket server, Socket socket, boolean v2019, int centerId) {
        this.server = server;
        this.socket = socket;
        this.v2019 = v2019;
        this.centerId = centerId;
    }

    /** Listens for the service's main link. */
    static UpperPeer listen(int port, boolean v2019, int centerId) throws IOException {
        // Binds at once, so the port is open before the service is told to connect.
        return new UpperPeer(new ServerSocket(port), null, v2019, centerId);
    }

    /** Dials the service's branch link. */
    static UpperPeer dial(int port, boolean v2019, int centerId) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // With a 20 s read timeout, read() returns null instead of blocking for ever.
        socket.setSoTimeout(20000);
        return new UpperPeer(null, socket, v2019, centerId);
    }

    void accept() throws IOException {
        // If the service never connects within 20 s, accept throws and the test fails.
        server.setSoTimeout(20000);
        socket = server.accept();
        socket.setSoTimeout(20000);
    }

    void send(int msgId, byte[] body) throws IOException {
        socket.getOutputStream().write(frame(msgId, sn++, centerId, body, v2019));
    }

    /** A vehicle body: plate 21, colour 1, data type 2, data length 4, data. */
    static byte[] vehicle(String plate, int color, int dataType, byte[] data) {
        // Plate bytes are GBK, cut or zero-padded to 21; for example 36 data bytes give a 64-byte
        // body.
        return ByteBuffer.allocate(28 + data.length).put(java.util.Arrays.copyOf(plate.getBytes(java.nio.charset.Charset.forName("GBK")), 21))
                .put((byte) color).putShort((short) dataType).putInt(data.length).put(data).array();
    }

    /** An escaped frame with a correct CRC. */
    static byte[] frame(int msgId, int sn, int centerId, byte[] body, boolean v2019) {
        // Head: length 4, serial 4, id 2, center 4, version 3, encrypt flag 1, key 4 = 22; the
        // 2019 head adds an 8-byte time, making 30.
        int headLength = v2019 ? 30 : 22;
        ByteBuffer plain = ByteBuffer.allocate(headLength + body.length + 2);
        // MSG_LENGTH counts both flags and the CRC but no escape bytes: a 5-byte body on a 2013
        // link gives 1 + 22 + 5 + 3 = 31.
        plain.putInt(1 + headLength + body.length + 3).putInt(sn).putShort((short) msgId).putInt(centerId)
                .put(new byte[] {1, 0, 0}).put((byte) 0).putInt(0);
        if (v2019) {
            plain.putLong(System.currentTimeMillis() / 1000);
        }
        plain.put(body);
        byte[] bytes = plain.array();
        // The CRC covers head and body before escaping, excluding the flags and itself.
        int crc = CrcUtil.crc16(java.util.Arrays.copyOf(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = (byte) (crc >> 8);
        bytes[bytes.length - 1] = (byte) crc;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5B);
        // Escaping comes after the CRC, so 0x5B and 0x5D never appear between the flags.
        for (byte b : bytes) {
            switch (b) {
                case 0x5B -> out.write(new byte[] {0x5A, 0x01}, 0, 2);
                case 0x5A -> out.write(new byte[] {0x5A, 0x02}, 0, 2);
                case 0x5D -> out.write(new byte[] {0x5E, 0x01}, 0, 2);
                case 0x5E -> out.write(new byte[] {0x5E, 0x02}, 0, 2);
                default -> out.write(b);
            }
        }
        out.write(0x5D);
        return out.toByteArray();
    }

    /** The next frame, or null when none comes within the socket timeout or the link closed. */
    Frame read() throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        try {
            int b;
            // Bytes before a start flag are skipped.
            while ((b = in.read()) != 0x5B) {
                if (b < 0) {
                    return null;
                }
            }
            wire.write(b);
            while ((b = in.read()) != 0x5D) {
                if (b < 0) {
                    return null;
                }
                wire.write(b);
            }
            wire.write(b);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return parseWire(wire.toByteArray(), v2019);
    }

    /** Unescapes a frame as sent, flags included, and parses it. */
    static Frame parseWire(byte[] wire, boolean v2019) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Skips both flags. An escape byte not followed by 0x01 stays as it is and the next byte
        // is dropped, so 0x5A 0x02 gives 0x5A.
        for (int i = 1; i < wire.length - 1; i++) {
            int b = wire[i];
            if (b == 0x5A || b == 0x5E) {
                b = wire[++i] == 0x01 ? (b == 0x5A ? 0x5B : 0x5D) : b;
            }
            raw.write(b);
        }
        return parse(raw.toByteArray(), v2019);
    }

    /** Head fields and body of an unescaped frame without its flags; the CRC must be right. */
    static Frame parse(byte[] bytes, boolean v2019) {
        int crc = CrcUtil.crc16(java.util.Arrays.copyOf(bytes, bytes.length - 2));
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Masked with 0xFFFF because getShort is signed.
        if (crc != (buffer.getShort(bytes.length - 2) & 0xFFFF)) {
            throw new AssertionError("bad CRC");
        }
        // The two flags removed by parseWire count in MSG_LENGTH.
        if (buffer.getInt() != bytes.length + 2) {
            throw new AssertionError("MSG_LENGTH");
        }
        int sn = buffer.getInt();
        int msgId = buffer.getShort() & 0xFFFF;
        int centerId = buffer.getInt();
        // Skips the 3 version bytes.
        buffer.position(buffer.position() + 3);
        int encryptFlag = buffer.get();
        // Skips the encryption key.
        buffer.getInt();
        long time = v2019 ? buffer.getLong() : 0;
        byte[] body = new byte[bytes.length - buffer.position() - 2];
        buffer.get(body);
        return new Frame(msgId, sn, centerId, encryptFlag, time, body);
    }

    /** Reads until a frame with this id comes; fails after 20 s. */
    Frame await(int msgId) throws IOException {
        long end = System.currentTimeMillis() + 20000;
        // Other frames, such as heartbeats, are dropped. Each read can block up to the 20 s socket
        // timeout, so the whole wait can run past 20 s.
        while (System.currentTimeMillis() < end) {
            Frame frame = read();
            if (frame != null && frame.msgId() == msgId) {
                return frame;
            }
        }
        throw new AssertionError(String.format("no 0x%04X", msgId));
    }

    /** True when the service closed the link (frames still on the way are skipped). */
    boolean closedByService() throws IOException {
        try {
            // Reads until end of stream; a read timeout means the link is still open, and any
            // other I/O error counts as closed.
            while (socket.getInputStream().read() >= 0) {
                continue;
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
