package stubs.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the taxi dispatch server, which can't be had. It speaks the app's protocol from a small
 * in-memory state seeded from stubs/server/seed.json, computing every answer from the request and the state.
 * <ul>
 * <li>port1 (one-shot): one JSON line {"cmd":N,...} in, one line {"packet":"..."} out, then close. The packet
 * is always a JSON string holding the JSON text (array, number, "null") the caller's parser reads.</li>
 * <li>port2 (persistent): cmd 1 answered by {"cmd":1004}, cmd 61 by {"cmd":1005}; {"cmd":1005} every 25 s;
 * pushes 1001 notices, 1002 chat messages, 1003 free-order changes, 1010 sector queues changed.</li>
 * <li>HTTP (http port and route port; HTTPS on port 443 beside http, see Web.tls()): settings' sound_path (sound zip, HEAD and GET), "/" (reachability),
 * /index.php?ids=CODE ({"ip1","ip2","port1","port2"}), /route/v1/driving/lon,lat;lon,lat... (OSRM v5 JSON,
 * geometry encoded as polyline with precision 5), /Z/X/Y.png (a plain tile for the map's tile host, see Web).</li>
 * </ul>
 * Dispatcher events: lines on stdin (type "help"), or the public methods below.
 * Run: java -cp target/classes stubs.server.DispatchServer [hosts=127.0.0.1,127.0.0.2] [port1=7001] [port2=7002]
 * [http=80] [route=5000] [seed=stubs/server/seed.json]
 */
public final class DispatchServer {
    static State state;
    static String[] hosts;
    static int port1, port2;
    /** HTTPS (the ids look-up), on every host that serves HTTP: 443, or the system property dispatch.https (0 leaves it out). */
    static int https = Integer.getInteger("dispatch.https", 443);
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Listeners of every copy of this class in the JVM (Robolectric loads one a sandbox), so that any start() frees the ports. */
    @SuppressWarnings("unchecked")
    private static final List<Closeable> open = (List<Closeable>) System.getProperties().computeIfAbsent("dispatch.open", k -> new CopyOnWriteArrayList<Closeable>());
    private static ScheduledExecutorService timer;

    private DispatchServer() { }

    /** Starts with the defaults (hosts 127.0.0.1,127.0.0.2; ports 7001, 7002, http 80, route 5000), each overridable by a system property dispatch.KEY. */
    public static void start() throws IOException {
        start(System.getProperty("dispatch.seed", "stubs/server/seed.json"),
                System.getProperty("dispatch.hosts", "127.0.0.1,127.0.0.2").split(","),
                Integer.getInteger("dispatch.port1", 7001), Integer.getInteger("dispatch.port2", 7002),
                Integer.getInteger("dispatch.http", 80), Integer.getInteger("dispatch.route", 5000));
    }

    /** Binds every port on every host; a port of 0 leaves that listener out. Restarting resets the state to the seed. */
    public static synchronized void start(String seed, String[] hostList, int p1, int p2, int http, int route) throws IOException {
        stop();
        state = new State(Json.obj(readSeed(seed)));
        hosts = hostList;
        port1 = p1;
        port2 = p2;
        try {
            for (String h : hostList) {
                InetAddress a = InetAddress.getByName(h.trim());
                if (p1 > 0) listen(a, p1, false);
                if (p2 > 0) listen(a, p2, true);
                if (http > 0) open.add(Web.start(a, http));
                if (route > 0 && route != http) open.add(Web.start(a, route));
                if (http > 0 && https > 0) open.add(Web.startTls(a, https));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "dispatch-keepalive"));
        timer.scheduleAtFixedRate(() -> { for (Session s : sessions) s.send("{\"cmd\":1005}"); }, 25, 25, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (timer != null) timer.shutdownNow();
        timer = null;
        for (Closeable c : open) try { c.close(); } catch (IOException ignored) { }
        open.clear();
        for (Session s : sessions) s.close();
        sessions.clear();
    }

    public static String orderAdd() { return state.orderAdd(); }
    public static String orderRemove(int id) { return state.orderRemove(id); }
    /** id 0: the first free order (a new one when there is none). */
    public static String offer(int id) { return state.offer(id); }
    /** id 0: the order offered last, else the first free order. */
    public static String assign(int id) { return state.assign(id); }
    public static String cancel() { return state.cancel(); }
    public static String message(String text) { return state.message(text); }
    public static String notice(String text) { return state.notice(text); }
    /** A stand-in driver joins sector sectorId's queue (or, when all are in it, the first leaves). */
    public static String queue(int sectorId) { return state.queue(sectorId); }

    /** One dispatcher event as typed on stdin. */
    public static String event(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        int n = arg.matches("\\d+") ? Integer.parseInt(arg) : 0;
        switch (w[0]) {
            case "order":
                if (arg.startsWith("add")) return orderAdd();
                if (arg.startsWith("remove")) return orderRemove(Integer.parseInt(("0" + arg.substring(6)).replaceAll("\\D", "")));
                break;
            case "offer": return offer(n);
            case "assign": return assign(n);
            case "cancel": return cancel();
            case "message": return message(arg);
            case "notice": return notice(arg);
            case "queue": return queue(n);
            case "": return "";
        }
        return "events: order add | order remove ID | offer [ID] | assign [ID] | cancel | message TEXT | notice TEXT | queue [SECTOR]";
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) if (a.contains("=")) System.setProperty("dispatch." + a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        start();
        System.out.println("Dispatch stand-in on " + String.join(",", hosts) + " ports " + port1 + "/" + port2 + "; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try { System.out.println(event(line)); } catch (RuntimeException e) { System.out.println("error: " + e); }
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    private static String readSeed(String path) throws IOException {
        File f = new File(path);
        if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = DispatchServer.class.getResourceAsStream("/stubs/server/seed.json")) {
            if (in == null) throw new IOException("seed not found: " + f.getAbsolutePath());
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void listen(InetAddress a, int port, boolean persistent) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        // A listener closed by stop() is released only once its accept thread wakes: retry a moment.
        for (int t = 0; ; t++) {
            try { ss.bind(new InetSocketAddress(a, port), 50); break; } catch (java.net.BindException e) { if (t > 50) throw e; }
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new IOException(e); }
        }
        open.add(ss);
        daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    daemon(() -> { if (persistent) new Session(c).run(); else oneShot(c); }, "dispatch-client").start();
                } catch (IOException ignored) { }
            }
        }, "dispatch-accept-" + port).start();
    }

    private static void oneShot(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(30000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String packet;
            try {
                packet = state.handle(Json.obj(line), null);
            } catch (RuntimeException e) {
                packet = "-1";
            }
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write("{\"packet\":" + Json.write(packet) + "}\n");
            out.flush();
        } catch (IOException ignored) { }
    }

    static void push(int driverId, String line) {
        for (Session s : sessions) if (s.driverId == driverId) s.send(line);
    }

    static void pushAll(String line) {
        for (Session s : sessions) if (s.driverId != 0) s.send(line);
    }

    static int lastSessionDriver() {
        for (int k = sessions.size() - 1; k >= 0; k--) if (sessions.get(k).driverId != 0) return sessions.get(k).driverId;
        return 0;
    }

    /** One persistent (port2) connection. */
    static final class Session implements Runnable {
        final Socket socket;
        volatile int driverId;
        volatile int keepAlives;
        private Writer out;

        Session(Socket socket) { this.socket = socket; }

        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                sessions.add(this);
                for (String line; (line = in.readLine()) != null; ) {
                    Map<String, Object> r;
                    try { r = Json.obj(line); } catch (RuntimeException e) { continue; }
                    int cmd = State.i(r.get("cmd"));
                    if (cmd == 61) { keepAlives++; send("{\"cmd\":1005}"); continue; }
                    try { state.handle(r, this); } catch (RuntimeException ignored) { }
                    if (cmd == 1) {
                        send("{\"cmd\":1004}");
                        for (String p : state.pendingLines(driverId)) send(p);
                        for (String p : state.freeOrderLines()) send(p);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }
}
