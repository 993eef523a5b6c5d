/*
 * Stand-in for an IP horn (IPTRUMPET) or a multi-channel amplifier (IPCHPOWER), used to run and
 * test the app on loopback. It is not a device's firmware: it only answers the app's side of the
 * protocol (TCP 65005, UDP 224.1.1.1:65000, audio on UDP 65009 or 224.1.3.1:Port, HTTP /API/ on
 * port 80) and keeps what it received so that tests can read it.
 *
 * Run: java stubs/devicestub/DeviceStub.java --ip 127.0.0.2 --type IPTRUMPET --dir /tmp/recv
 * Test: DeviceStub stub = DeviceStub.start("--ip", "127.0.0.3", "--type", "IPCHPOWER"); ... stub.close();
 */
package devicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * One stand-in device on its own loopback address. Several can run at once, on 127.0.0.2,
 * 127.0.0.3, ..., in one JVM or several.
 */
public class DeviceStub implements Closeable {

    private static final String CONTROL_GROUP = "224.1.1.1";
    private static final String AUDIO_GROUP = "224.1.3.1";

    public final String ip;
    public final String type;
    public final String sn;
    public final String alias;
    public final int channels;
    public final String user;
    public final String password;
    public final File dir;

    /** Every command line received, as printed, and those not yet returned by awaitCommand. */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> pending = new ArrayList<>();
    /** Files written, and those not yet returned by awaitFile. */
    private final List<File> received = Collections.synchronizedList(new ArrayList<>());
    private final List<File> unread = new ArrayList<>();
    /** Selected channels; a horn selected as a whole holds 0. Guarded by itself. */
    private final Set<Integer> selected = new TreeSet<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final DatagramSocket replySocket;
    private final HttpServer http;
    private volatile int volume = -1;
    private volatile int audioPort;
    private volatile MulticastSocket groupAudio;
    private volatile String token;
    private volatile boolean closed;

    /**
     * Parses the options (--ip, --type, --sn, --alias, --channels, --user, --password, --dir) and
     * starts listening.
     */
    public static DeviceStub start(String... args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("expected --option value at " + args[i]);
            }
            o.put(args[i].substring(2), args[i + 1]);
        }
        return new DeviceStub(o);
    }

    public static void main(String[] args) throws Exception {
        start(args);
        Thread.sleep(Long.MAX_VALUE);
    }

    private DeviceStub(Map<String, String> o) throws IOException {
        ip = o.getOrDefault("ip", "127.0.0.2");
        type = o.getOrDefault("type", "IPTRUMPET");
        if (!type.equals("IPTRUMPET") && !type.equals("IPCHPOWER")) {
            throw new IllegalArgumentException("--type must be IPTRUMPET or IPCHPOWER");
        }
        sn = o.getOrDefault("sn", "STUB" + ip.replace('.', '-'));
        alias = o.getOrDefault("alias", type + " " + ip);
        channels = Integer.parseInt(o.getOrDefault("channels", "4"));
        user = o.getOrDefault("user", "admin");
        password = o.getOrDefault("password", "admin");
        dir = new File(o.getOrDefault("dir", System.getProperty("java.io.tmpdir") + "/devicestub-" + ip));
        dir.mkdirs();
        try {
            replySocket = keep(new DatagramSocket(new InetSocketAddress(ip, 0)));
            ServerSocket tcp = keep(new ServerSocket());
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(ip, 65005));
            thread(() -> {
                while (true) {
                    Socket s = keep(tcp.accept());
                    thread(() -> serveTcp(s));
                }
            });
            MulticastSocket control = joinGroup(CONTROL_GROUP, 65000);
            thread(() -> serveControl(control));
            DatagramSocket audio = keep(new DatagramSocket(new InetSocketAddress(ip, 65009)));
            thread(() -> receiveAudio(audio, "unicast"));
            http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
            http.createContext("/API/", this::serveApi);
            http.createContext("/", this::servePage);
            http.start();
        } catch (IOException e) {
            close();
            throw e;
        }
        System.out.println(ip + " " + type + " SN " + sn + " \"" + alias + "\" listening");
    }

    /** Every command line received so far, e.g. {@code 127.0.0.2 tcp RecordSpeak {...}}. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /**
     * Waits up to timeoutMs for a command line whose CMD is cmd and that this method has not
     * returned before. Returns null on timeout.
     */
    public String awaitCommand(String cmd, long timeoutMs) throws InterruptedException {
        return take(pending, line -> line.split(" ", 4)[2].equals(cmd), timeoutMs);
    }

    /** Waits up to timeoutMs for a WAV file not returned by this method before; null on timeout. */
    public File awaitFile(long timeoutMs) throws InterruptedException {
        return take(unread, f -> true, timeoutMs);
    }

    /** Removes and returns the first item of from that matches, waiting up to timeoutMs. */
    private static <T> T take(List<T> from, Predicate<T> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (from) {
            while (true) {
                for (T t : from) {
                    if (match.test(t)) {
                        from.remove(t);
                        return t;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                from.wait(left);
            }
        }
    }

    private static <T> void put(List<T> to, T t) {
        synchronized (to) {
            to.add(t);
            to.notifyAll();
        }
    }

    /** Selected channels now; a horn selected as a whole gives {0}. */
    public Set<Integer> selected() {
        synchronized (selected) {
            return new TreeSet<>(selected);
        }
    }

    /** Volume of the last RecordSpeak, or -1. */
    public int volume() {
        return volume;
    }

    /** Audio multicast port set by SetCommPort, or 0. */
    public int audioPort() {
        return audioPort;
    }

    @Override
    public void close() {
        closed = true;
        if (http != null) {
            http.stop(0);
        }
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- TCP 65005 and UDP 224.1.1.1:65000 ----

    /** Answers each line until the client closes; the app may close without reading. */
    private void serveTcp(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    out.write(answer(log("tcp", line)) + "\n");
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            open.remove(s);
        }
    }

    private String answer(Map<String, Object> cmd) {
        String name = String.valueOf(cmd.get("CMD"));
        int serial = num(cmd.get("Serial"), 0);
        List<Integer> groups = new ArrayList<>();
        for (Map<String, Object> d : devices(cmd.get("Devices"))) {
            for (Object g : list(d.get("Groups"))) {
                groups.add(num(g, 0));
            }
        }
        synchronized (selected) {
            switch (name) {
                case "SearchDev":
                    return deviceJson();
                case "RecordSpeak":
                    volume = num(cmd.get("Volume"), volume);
                    // An amplifier gets the full wanted set each time, so it replaces the old one.
                    selected.clear();
                    if (type.equals("IPTRUMPET")) {
                        selected.add(0);
                    } else {
                        selected.addAll(groups);
                    }
                    return "{\"CMD\":\"RecordSpeak\",\"Serial\":" + serial + ",\"Accept\":true,\"SpeakBusy\":"
                            + !selected.isEmpty() + "}";
                case "RecordSpeakEnd":
                    if (type.equals("IPTRUMPET") || groups.isEmpty()) {
                        selected.clear();
                    } else {
                        selected.removeAll(groups);
                    }
                    return "{\"CMD\":\"RecordSpeakEnd\",\"Serial\":" + serial + ",\"SpeakBusy\":"
                            + !selected.isEmpty() + "}";
                default:
                    return "{\"CMD\":" + q(name) + ",\"Serial\":" + serial + ",\"Accept\":false}";
            }
        }
    }

    private void serveControl(MulticastSocket control) throws Exception {
        byte[] buf = new byte[4096];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            control.receive(p);
            Map<String, Object> cmd = log("udp", new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
            Object name = cmd.get("CMD");
            if ("SearchDev".equals(name)) {
                send(deviceJson(), p.getSocketAddress());
            } else if ("QueryPort".equals(name)) {
                // The app opens its UDP 65005 reply socket only right after sending QueryPort,
                // so a reply sent at once would be lost.
                Thread.sleep(100);
                send("{\"CMD\":\"QueryPort\",\"Port\":" + audioPort + "}", new InetSocketAddress(p.getAddress(), 65005));
            } else if ("SetCommPort".equals(name)) {
                for (Map<String, Object> d : devices(cmd.get("Devices"))) {
                    if (sn.equals(d.get("SN"))) {
                        listenAudio(num(cmd.get("Port"), 0));
                        break;
                    }
                }
            }
        }
    }

    private void listenAudio(int port) throws IOException {
        if (port == audioPort || port <= 0) {
            return;
        }
        if (groupAudio != null) {
            groupAudio.close();
            open.remove(groupAudio);
        }
        MulticastSocket s = joinGroup(AUDIO_GROUP, port);
        groupAudio = s;
        audioPort = port;
        thread(() -> receiveAudio(s, AUDIO_GROUP + ":" + port));
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        replySocket.send(new DatagramPacket(b, b.length, to));
    }

    private String deviceJson() {
        return "{\"SN\":" + q(sn) + ",\"AliasName\":" + q(alias) + ",\"Type\":" + q(type)
                + ",\"HardwareVersion\":\"V1.0\",\"SoftwareVersion\":\"V1.0-stub\",\"IsDHCP\":false,\"IPV4\":"
                + q(ip) + ",\"SubnetMask\":\"255.0.0.0\",\"Gateway\":\"127.0.0.1\",\"DNS\":\"127.0.0.1\"}";
    }

    // ---- audio ----

    /**
     * Each packet: 0x01, total packets, 1-based index, packet size with header (each 2 bytes
     * big-endian), 0, then up to 1024 bytes of the WAV file. Packets are put back in order by index.
     */
    private void receiveAudio(DatagramSocket s, String via) throws IOException {
        byte[] buf = new byte[2048];
        byte[][] parts = null;
        int count = 0;
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            int len = p.getLength();
            int total = u16(buf, 1);
            int index = u16(buf, 3);
            if (len < 8 || buf[0] != 1 || u16(buf, 5) != len || index < 1 || index > total) {
                System.out.println(ip + " audio " + via + " bad packet of " + len + " bytes");
                continue;
            }
            // A different total or a repeated index means a new file has started.
            if (parts == null || parts.length != total || parts[index - 1] != null) {
                parts = new byte[total][];
                count = 0;
            }
            parts[index - 1] = Arrays.copyOfRange(buf, 8, len);
            if (++count == total) {
                writeWav(parts, via);
                parts = null;
            }
        }
    }

    private void writeWav(byte[][] parts, String via) throws IOException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            wav.write(part);
        }
        byte[] b = wav.toByteArray();
        // The WAV header keeps the sample rate little-endian in bytes 24..27.
        int rate = b.length < 28 ? 0 : ByteBuffer.wrap(b, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        File f;
        synchronized (received) {
            int n = received.size();
            do {
                f = new File(dir, "recv_" + ip + "_" + (++n) + ".wav");
            } while (f.exists());
            Files.write(f.toPath(), b);
            received.add(f);
        }
        put(unread, f);
        System.out.println(ip + " audio " + via + " wrote " + f + ", " + b.length + " bytes, "
                + rate + " Hz, " + parts.length + " packets");
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    // ---- HTTP ----

    /** GET /API/?CMD=...; always HTTP 200 with {"code":..,"msg":..,"data":..}. */
    private void serveApi(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String cmd = q.getOrDefault("CMD", "");
        record("http", cmd, raw);
        String body;
        if (cmd.equals("LogOn") && user.equals(q.get("UserName")) && password.equals(q.get("Password"))) {
            token = UUID.randomUUID().toString().replace("-", "");
            body = envelope(0, "ok", "{\"token\":" + q(token) + "}");
        } else if (cmd.equals("LogOn")) {
            body = envelope(1, "用户名或密码错误", "null");
        } else if (token == null || !token.equals(q.get("Token"))) {
            body = envelope(2, "未登录", "null");
        } else if (cmd.equals("GetCHGroupsCount")) {
            body = envelope(0, "ok", "{\"GroupCount\":" + channels + "}");
        } else if (cmd.equals("GetCHGroups")) {
            // Range "a-b" gives channels with 0-based index a <= i < b, clamped to the channel count.
            String[] range = q.getOrDefault("Range", "0-" + channels).split("-");
            StringBuilder list = new StringBuilder();
            for (int i = Math.max(Integer.parseInt(range[0]), 0); i < Math.min(Integer.parseInt(range[1]), channels); i++) {
                list.append(list.length() > 0 ? "," : "").append("{\"groupId\":").append(i + 1)
                        .append(",\"groupName\":").append(q("通道" + (i + 1))).append('}');
            }
            body = envelope(0, "ok", "[" + list + "]");
        } else {
            body = envelope(3, "未知命令", "null");
        }
        reply(ex, "application/json; charset=utf-8", body);
    }

    /** The page the app's Manage tab opens at http://ip/. */
    private void servePage(HttpExchange ex) throws IOException {
        reply(ex, "text/html; charset=utf-8", "<html><body><h1>" + alias + "</h1><p>SN " + sn + ", type "
                + type + ", " + ip + " (device stand-in)</p></body></html>");
    }

    private static String envelope(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + q(msg) + ",\"data\":" + data + "}";
    }

    private static void reply(HttpExchange ex, String contentType, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    // ---- plumbing ----

    private interface Task {
        void run() throws Exception;
    }

    /** Runs task on a daemon thread; errors after close are expected and not printed. */
    private void thread(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                if (!closed) {
                    System.out.println(ip + " error: " + e);
                }
            }
        }, "DeviceStub " + ip);
        t.setDaemon(true);
        t.start();
    }

    private <T extends Closeable> T keep(T c) {
        open.add(c);
        return c;
    }

    /** Bound to the group address, not the wildcard, so unicast to the app's own port is not taken. */
    private MulticastSocket joinGroup(String group, int port) throws IOException {
        MulticastSocket s = keep(new MulticastSocket(null));
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(group, port));
        s.joinGroup(new InetSocketAddress(InetAddress.getByName(group), 0), NetworkInterface.getByName("lo"));
        return s;
    }

    /** Prints and keeps one received command; returns it parsed (empty if it is no JSON object). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> log(String via, String json) {
        Map<String, Object> cmd;
        try {
            Object v = new Json(json.trim()).value();
            cmd = v instanceof Map ? (Map<String, Object>) v : new HashMap<>();
        } catch (RuntimeException e) {
            cmd = new HashMap<>();
        }
        record(via, String.valueOf(cmd.get("CMD")), json.trim());
        return cmd;
    }

    private void record(String via, String cmd, String body) {
        String line = ip + " " + via + " " + cmd + " " + body;
        System.out.println(line);
        commands.add(line);
        put(pending, line);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> devices(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object d : o instanceof Map ? Collections.singletonList(o) : list(o)) {
            if (d instanceof Map) {
                out.add((Map<String, Object>) d);
            }
        }
        return out;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    private static int num(Object o, int dflt) {
        return o instanceof Number ? ((Number) o).intValue() : dflt;
    }

    /** Quotes a JSON string; the texts here hold no control characters. */
    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers, booleans and null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                if (peek() == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '[') {
                            l.add(value());
                        } else {
                            String k = (String) value();
                            if (next() != ':') {
                                throw new IllegalArgumentException("expected : at " + i);
                            }
                            m.put(k, value());
                        }
                    } while (next() == ',');
                }
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        int k = "bfnrt".indexOf(c);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (k >= 0) {
                            c = "\b\f\n\r\t".charAt(k);
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = --i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w) : Double.valueOf(w);
        }

        private char peek() {
            skip();
            return s.charAt(i);
        }

        private char next() {
            skip();
            return s.charAt(i++);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
