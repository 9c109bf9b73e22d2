/*
 * Serves one HTTP handler, optionally over HTTPS, on a cached pool of daemon threads, and picks
 * the answer by path: driving routes, an ids look-up that returns the hosts and ports held by
 * DispatchServer, a zip of silent sounds built from the sectors and car types in
 * DispatchServer.state, and plain map tiles. startTls calls tls(), which rebuilds the key and
 * trust stores through keytool once per process before the key store is loaded. Any
 * RuntimeException raised while answering becomes a 400 whose body is the exception text.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP side of the stand-in dispatch server (see DispatchServer): sound zip, reachability, ids look-up, OSRM-style routes.
 * It also stands in for the map's tile host ({a,b,c}.tile.openstreetmap.org, which can't be had here): any /Z/X/Y.png
 * is answered with one plain tile, a 256x256 PNG of one solid colour made once; nothing else of the tile host is rebuilt.
 */
final class Web {
    private Web() { }

    static Closeable start(InetAddress a, int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(a, port), 0), "dispatch-http");
    }

    /** The same answers over HTTPS (the ids look-up at settings.dispatch.example), with the certificate of tls(). */
    static Closeable startTls(InetAddress a, int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(a, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls()));
        return serve(s, "dispatch-https");
    }

    private static Closeable serve(HttpServer s, String thread) {
        s.createContext("/", Web::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> DispatchServer.daemon(r, thread)));
        s.start();
        return () -> s.stop(0);
    }

    /**
     * A self-signed certificate for settings.dispatch.example and the tile hosts, made once a JVM by the JDK's keytool; the
     * trust store holding it is written where javax.net.ssl.trustStore points (password changeit), for the app's side to trust.
     */
    static synchronized SSLContext tls() throws IOException {
        String trust = System.getProperty("javax.net.ssl.trustStore", "target/dispatch-trust.p12"), key = trust + ".key", cer = trust + ".cer";
        if (!String.valueOf(ProcessHandle.current().pid()).equals(System.getProperty("dispatch.tls.pid"))) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), pass = "changeit";
            for (String f : new String[]{trust, key, cer}) Files.deleteIfExists(Paths.get(f));
            keytool(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "dispatch", "-dname", "CN=settings.dispatch.example",
                    "-ext", "san=dns:settings.dispatch.example,dns:a.tile.openstreetmap.org,dns:b.tile.openstreetmap.org,dns:c.tile.openstreetmap.org",
                    "-keystore", key, "-storepass", pass, "-keypass", pass);
            keytool(keytool, "-exportcert", "-alias", "dispatch", "-keystore", key, "-storepass", pass, "-file", cer);
            keytool(keytool, "-importcert", "-noprompt", "-alias", "dispatch", "-file", cer, "-keystore", trust, "-storepass", pass);
            System.setProperty("dispatch.tls.pid", String.valueOf(ProcessHandle.current().pid()));
        }
        try (InputStream in = new FileInputStream(key)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void keytool(String... command) throws IOException {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(DispatchServer.readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static byte[] tile;

    /** The plain tile: 256x256, one colour, made on the first request. */
    private static synchronized byte[] tile() throws IOException {
        if (tile == null) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xF2EFE9));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(image, "png", b);
            tile = b.toByteArray();
        }
        return tile;
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            DispatchServer.readAll(x.getRequestBody());
            // The route query string is never read, so every answer has full steps and
            // full-resolution geometry, unlike OSRM, which leaves out steps unless steps=true is
            // asked for and simplifies the overview geometry by default.
            if (path.startsWith("/route/v1/driving/")) body = route(path.substring(18)).getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/index.php")) {
                String ids = "";
                for (String kv : query == null ? new String[0] : query.split("&"))
                    if (kv.startsWith("ids=")) ids = URLDecoder.decode(kv.substring(4), "UTF-8");
                Map<String, Object> m = new LinkedHashMap<>();
                String[] h = DispatchServer.hosts;
                m.put("ip1", h[0]);
                m.put("ip2", h.length > 1 ? h[1] : h[0]);
                m.put("port1", String.valueOf(DispatchServer.port1));
                m.put("port2", String.valueOf(DispatchServer.port2));
                if (!DispatchServer.state.list("idsCodes").contains(ids)) code = 404;
                body = (code == 200 ? Json.write(m) : "{}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(DispatchServer.state.soundPath())) {
                type = "application/zip";
                body = soundZip();
            } else if (path.matches("/\\d+/\\d+/\\d+\\.png")) {
                type = "image/png";
                body = tile();
            } else if (path.equals("/")) {
                type = "text/plain";
                body = "dispatch stand-in\n".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "not found\n".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = 400;
            body = (e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD")) x.sendResponseHeaders(code, -1);
        else {
            x.sendResponseHeaders(code, body.length);
            x.getResponseBody().write(body);
        }
        x.close();
    }

    /** sectors/ID.mp3 for each sector, cars/N.mp3 for each car type, taximeter/{start,pause,stop}.mp3: three silent MPEG-1 layer III frames each. */
    private static byte[] soundZip() throws IOException {
        List<String> names = new ArrayList<>(Arrays.asList("sectors/", "cars/", "taximeter/", "taximeter/start.mp3", "taximeter/pause.mp3", "taximeter/stop.mp3"));
        for (Object o : DispatchServer.state.list("sectors")) names.add("sectors/" + State.s(State.m(o).get("id")) + ".mp3");
        for (int k = 0; k < DispatchServer.state.list("carTypes").size(); k++) names.add("cars/" + k + ".mp3");
        byte[] mp3 = new byte[3 * 417];
        for (int f = 0; f < 3; f++) System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 0, mp3, f * 417, 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                if (!n.endsWith("/")) z.write(mp3);
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }

    /** OSRM v5 answer for "lon,lat;lon,lat;...": each leg goes along the start's latitude, turns at the corner, then along the end's longitude. */
    static String route(String coords) {
        List<double[]> wp = new ArrayList<>();
        for (String p : coords.split(";")) {
            String[] c = p.split(",");
            wp.add(new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[0])});
        }
        if (wp.size() < 2) throw new IllegalArgumentException("need two points");
        List<Object> legs = new ArrayList<>(), waypoints = new ArrayList<>();
        List<double[]> all = new ArrayList<>();
        double dist = 0;
        for (int k = 0; k + 1 < wp.size(); k++) {
            double[] a = wp.get(k), b = wp.get(k + 1), corner = {a[0], b[1]};
            List<double[]> pts = new ArrayList<>(Arrays.asList(a, corner, b));
            if (metres(a, corner) < 1 || metres(corner, b) < 1) pts.remove(1);
            List<Object> steps = new ArrayList<>();
            double legDist = 0, before = 0;
            for (int s = 0; s < pts.size(); s++) {
                boolean last = s == pts.size() - 1;
                double[] from = pts.get(s), to = last ? from : pts.get(s + 1);
                double after = last ? before : bearing(from, to), d = metres(from, to);
                String t = s == 0 ? "depart" : last ? "arrive" : "turn";
                double turn = ((after - before) % 360 + 360) % 360;
                Map<String, Object> man = new LinkedHashMap<>();
                man.put("location", Arrays.asList(from[1], from[0]));
                man.put("bearing_before", Math.round(before));
                man.put("bearing_after", Math.round(after));
                man.put("type", t);
                // Turns are only ever right or left here, unlike OSRM, which also gives slight,
                // sharp and uturn modifiers depending on the angle.
                man.put("modifier", t.equals("turn") ? (turn < 180 ? "right" : "left") : "straight");
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("distance", round(d));
                // Durations come from a fixed 8.33 m/s, unlike OSRM, which takes its times from
                // the speeds of the road profile.
                step.put("duration", round(d / 8.33));
                step.put("geometry", polyline(Arrays.asList(from, to)));
                step.put("name", last ? "" : "Street " + (k + 1) + "." + (s + 1));
                step.put("mode", "driving");
                step.put("maneuver", man);
                steps.add(step);
                legDist += d;
                before = after;
            }
            Map<String, Object> leg = new LinkedHashMap<>();
            leg.put("distance", round(legDist));
            leg.put("duration", round(legDist / 8.33));
            leg.put("summary", "");
            leg.put("steps", steps);
            legs.add(leg);
            dist += legDist;
            if (k > 0) pts.remove(0);
            all.addAll(pts);
        }
        for (double[] p : wp) {
            Map<String, Object> w = new LinkedHashMap<>();
            // Waypoints carry only an empty name and the location exactly as given, unlike OSRM,
            // which snaps each point to the road and adds hint and distance fields.
            w.put("name", "");
            w.put("location", Arrays.asList(p[1], p[0]));
            waypoints.add(w);
        }
        Map<String, Object> route = new LinkedHashMap<>(), res = new LinkedHashMap<>();
        route.put("distance", round(dist));
        route.put("duration", round(dist / 8.33));
        route.put("geometry", polyline(all));
        route.put("legs", legs);
        res.put("code", "Ok");
        res.put("routes", Arrays.asList(route));
        res.put("waypoints", waypoints);
        return Json.write(res);
    }

    private static double round(double v) { return Math.round(v * 10) / 10.0; }

    private static double metres(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static double bearing(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dlo = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dlo) * Math.cos(la2), x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dlo);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Google encoded polyline, precision 5 (lat, lon order). */
    static String polyline(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encode(lat - pLat, b);
            encode(lon - pLon, b);
            pLat = lat;
            pLon = lon;
        }
        return b.toString();
    }

    private static void encode(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }
}
