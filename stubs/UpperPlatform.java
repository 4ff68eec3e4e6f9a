// Stand-in for a superior (government) JT/T 809 platform (a small replacement for an
// outside system that cannot be had here). It listens for the service's MAIN link on
// 127.0.0.1, answers login (0x1001 -> 0x1002), heartbeat (0x1005 -> 0x1006) and logout
// (0x1003 -> 0x1004), and after a good login dials the service's BRANCH link back
// (0x9001 with the verify code, then 0x9005 every `heartbeat` seconds). Every frame
// received or sent is printed on one line. Lines on stdin send frames by hand:
//   main <msgIdHex> <bodyHex>      or      branch <msgIdHex> <bodyHex>
// Run: java stubs/UpperPlatform.java [port=9000] [result=0] [verify=1234] [v2019=false] [heartbeat=20]

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.*;

public class UpperPlatform {
    static int port = 9000, result = 0, heartbeat = 20;
    static long verify = 1234;
    static boolean v2019 = false;
    static volatile Link main, branch;
    static final Charset GBK = Charset.forName("GBK");
    // 2019 framing: for these ids the serial counter is kept per data type (body offset 22)
    static final Set<Integer> TYPED = Set.of(0x9200, 0x9400, 0x9500, 0x9600, 0x9800, 0x9900, 0x9A00, 0x9B00, 0x9C00,
            0x1200, 0x1400, 0x1500, 0x1600, 0x1800, 0x1900, 0x1A00, 0x1B00, 0x1C00);

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0) { log("ignoring argument without '=': " + a); continue; }
            String k = a.substring(0, eq), v = a.substring(eq + 1);
            switch (k) {
                case "port" -> port = Integer.parseInt(v);
                case "result" -> result = Integer.decode(v);
                case "verify" -> verify = Long.decode(v);
                case "v2019" -> v2019 = Boolean.parseBoolean(v);
                case "heartbeat" -> heartbeat = Integer.parseInt(v);
                default -> log("ignoring unknown argument: " + a);
            }
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        log("UpperPlatform stand-in: main link on 127.0.0.1:" + port + " result=" + result + " verify=" + verify
                + " framing=" + (v2019 ? "2019 (30-byte head)" : "2013 (22-byte head)") + " heartbeat=" + heartbeat + "s");
        Thread stdin = new Thread(UpperPlatform::readStdin, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        while (true) {
            Socket s = server.accept();
            log("main link accepted from " + s.getRemoteSocketAddress());
            Link link = new Link("main", s, 0);
            main = link;
            new Thread(() -> link.readLoop(), "main-reader").start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** One TCP link (main or branch): framing, serials, reading. */
    static class Link {
        final String name;
        final Socket socket;
        final OutputStream out;
        volatile long centerId;
        final Map<Integer, Long> serials = new HashMap<>();

        Link(String name, Socket socket, long centerId) throws IOException {
            this.name = name;
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
            this.centerId = centerId;
        }

        boolean isUp() { return !socket.isClosed(); }

        void close() { try { socket.close(); } catch (IOException ignored) { } }

        synchronized void send(int msgId, byte[] body) throws IOException {
            int key = !v2019 ? -1                                  // 2013: one running counter per link
                    : TYPED.contains(msgId) && body.length >= 24 ? u16(body, 22)
                    : (msgId == 0x9300 || msgId == 0x1300) && body.length >= 2 ? u16(body, 0) : msgId;
            long sn = serials.merge(key, 1L, Long::sum) - 1;
            byte[] frame = encode(msgId, sn, centerId, body);
            out.write(frame);
            out.flush();
            log(name + " -> 0x" + hex4(msgId) + " sn=" + sn + " center=" + centerId
                    + (v2019 && key != msgId ? " key=0x" + hex4(key) : "") + " body=" + hex(body));
        }

        void readLoop() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                ByteArrayOutputStream buf = null;
                int b;
                while ((b = in.read()) != -1) {
                    if (b == 0x5B) { buf = new ByteArrayOutputStream(); continue; }  // (re)start of a frame
                    if (buf == null) continue;                                       // garbage outside a frame
                    if (b != 0x5D) { buf.write(b); continue; }
                    byte[] raw = buf.toByteArray();
                    buf = null;
                    handle(raw);
                }
                log(name + " link closed by peer");
            } catch (IOException e) {
                log(name + " link dropped: " + e.getMessage());
            } finally {
                close();
            }
        }

        void handle(byte[] escaped) throws IOException {
            byte[] data = unescape(escaped);
            int headLen = v2019 ? 30 : 22;
            if (data == null || data.length < headLen + 2) {
                log(name + " !! frame too short or bad escape (" + escaped.length + " bytes), dropped: " + hex(escaped));
                return;
            }
            int crcGot = u16(data, data.length - 2), crcWant = crc(data, 0, data.length - 2);
            if (crcGot != crcWant) {
                log(name + " !! bad CRC got=0x" + hex4(crcGot) + " want=0x" + hex4(crcWant) + ", dropped: " + hex(data));
                return;
            }
            ByteBuffer h = ByteBuffer.wrap(data);
            long len = h.getInt() & 0xFFFFFFFFL, sn = h.getInt() & 0xFFFFFFFFL;
            int msgId = h.getShort() & 0xFFFF;
            long center = h.getInt() & 0xFFFFFFFFL;
            centerId = center;
            // The body is used as it arrives even when the head's encryption flag is set. This
            // stub never decrypts, unlike a platform following JT/T 809, which decrypts flagged
            // bodies with the agreed key.
            byte[] body = Arrays.copyOfRange(data, headLen, data.length - 2);
            String extra = len == data.length + 2 ? "" : " (MSG_LENGTH=" + len + " but frame is " + (data.length + 2) + ")";
            if (v2019) extra += " time=" + ByteBuffer.wrap(data, 22, 8).getLong();
            log(name + " <- 0x" + hex4(msgId) + " sn=" + sn + " center=" + center + extra + " body=" + hex(body));
            if (name.equals("main")) onMain(this, msgId, body);
            else if (msgId == 0x9002 && body.length >= 1) log("branch    connect answer result=" + (body[0] & 0xFF));
        }
    }

    static void onMain(Link link, int msgId, byte[] body) throws IOException {
        switch (msgId) {
            case 0x1001 -> {
                int need = 4 + 8 + (v2019 ? 4 : 0) + 32 + 2;
                if (body.length < need) { log("main    login body too short (" + body.length + " < " + need + "), not answered"); return; }
                ByteBuffer b = ByteBuffer.wrap(body);
                long user = b.getInt() & 0xFFFFFFFFL;
                String password = text(body, 4, 8);
                int p = 12;
                String centerTxt = "";
                if (v2019) { centerTxt = " center=" + (ByteBuffer.wrap(body, 12, 4).getInt() & 0xFFFFFFFFL); p = 16; }
                String ip = text(body, p, 32);
                int downPort = u16(body, p + 32);
                log("main    login user=" + user + " password=" + password + centerTxt + " downLinkIp=" + ip + " downLinkPort=" + downPort);
                // The reply is always the configured result and verify code, whatever user and
                // password arrived. In this stub a wrong password is still accepted when result is
                // 0, whereas a real superior platform checks the credentials first.
                link.send(0x1002, ByteBuffer.allocate(5).put((byte) result).putInt((int) verify).array());
                if (result == 0) {
                    String host = ip.isEmpty() || ip.equals("0.0.0.0") ? "127.0.0.1" : ip;
                    long center = link.centerId;
                    new Thread(() -> dialBranch(host, downPort, center), "branch-dial").start();
                }
            }
            case 0x1003 -> link.send(0x1004, new byte[0]);
            case 0x1005 -> link.send(0x1006, new byte[0]);
            default -> { }
        }
    }

    static void dialBranch(String host, int port, long center) {
        Link old = branch;
        if (old != null && old.isUp()) { log("branch closing previous branch link"); old.close(); }
        Link link;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            link = new Link("branch", s, center);
            branch = link;
            log("branch connected to " + host + ":" + port);
            link.send(0x9001, ByteBuffer.allocate(4).putInt((int) verify).array());
        } catch (IOException e) {
            log("branch could not connect to " + host + ":" + port + ": " + e.getMessage());
            return;
        }
        Thread hb = new Thread(() -> {
            try {
                while (link.isUp()) {
                    Thread.sleep(heartbeat * 1000L);
                    if (link.isUp()) link.send(0x9005, new byte[0]);
                }
            } catch (Exception e) {
                if (link.isUp()) log("branch heartbeat stopped: " + e.getMessage());
            }
        }, "branch-heartbeat");
        hb.setDaemon(true);
        hb.start();
        link.readLoop();
    }

    static void readStdin() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 0 || parts[0].isEmpty()) continue;
                try {
                    if (parts.length > 3 || parts.length < 2) throw new IllegalArgumentException("expected: main|branch <msgIdHex> [bodyHex]");
                    String id = parts[1].toLowerCase().startsWith("0x") ? parts[1].substring(2) : parts[1];
                    int msgId = Integer.parseInt(id, 16);
                    byte[] body = parts.length == 3 ? unhex(parts[2]) : new byte[0];
                    Link link = parts[0].equals("main") ? main : parts[0].equals("branch") ? branch : null;
                    if (!parts[0].equals("main") && !parts[0].equals("branch")) throw new IllegalArgumentException("link must be main or branch");
                    if (link == null || !link.isUp()) { log("!! " + parts[0] + " link is not up, not sent: " + line); continue; }
                    link.send(msgId, body);
                } catch (Exception e) {
                    log("!! bad stdin line '" + line + "': " + e.getMessage());
                }
            }
        } catch (IOException e) {
            log("stdin closed: " + e.getMessage());
        }
    }

    // ---- framing helpers ----

    static byte[] encode(int msgId, long sn, long center, byte[] body) {
        int headLen = v2019 ? 30 : 22, total = 1 + headLen + body.length + 2 + 1;
        ByteBuffer b = ByteBuffer.allocate(headLen + body.length + 2);
        b.putInt(total).putInt((int) sn).putShort((short) msgId).putInt((int) center);
        b.put((byte) (v2019 ? 2 : 1)).put((byte) 0).put((byte) 0).put((byte) 0).putInt(0);
        if (v2019) b.putLong(System.currentTimeMillis() / 1000);
        b.put(body).putShort((short) crc(b.array(), 0, headLen + body.length));
        ByteArrayOutputStream o = new ByteArrayOutputStream(total + 16);
        o.write(0x5B);
        for (byte x : b.array()) {
            int v = x & 0xFF;
            switch (v) {
                case 0x5B -> { o.write(0x5A); o.write(0x01); }
                case 0x5A -> { o.write(0x5A); o.write(0x02); }
                case 0x5D -> { o.write(0x5E); o.write(0x01); }
                case 0x5E -> { o.write(0x5E); o.write(0x02); }
                default -> o.write(v);
            }
        }
        o.write(0x5D);
        return o.toByteArray();
    }

    /** Undo escaping; returns null on an invalid escape pair. */
    static byte[] unescape(byte[] in) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int v = in[i] & 0xFF;
            if (v == 0x5A || v == 0x5E) {
                if (i + 1 >= in.length) return null;
                int n = in[++i] & 0xFF;
                if (n == 0x01) o.write(v == 0x5A ? 0x5B : 0x5D);
                else if (n == 0x02) o.write(v);
                else return null;
            } else o.write(v);
        }
        return o.toByteArray();
    }

    /** CRC-16/CCITT-FALSE. */
    static int crc(byte[] d, int off, int len) {
        int c = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
            c &= 0xFFFF;
        }
        return c;
    }

    static int u16(byte[] d, int off) { return ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF); }

    static String text(byte[] d, int off, int len) {
        int end = off;
        while (end < off + len && d[end] != 0) end++;
        return new String(d, off, end - off, GBK).trim();
    }

    static String hex4(int v) { return String.format("%04X", v); }

    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder(d.length * 2);
        for (byte x : d) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd number of hex digits");
        byte[] d = new byte[s.length() / 2];
        for (int i = 0; i < d.length; i++) d[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return d;
    }
}
