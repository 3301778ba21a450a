// Stand-in for the Deiduit game server, written from the Android client's calls.
// It is NOT the real server. JDK only: com.sun.net.httpserver on the loopback address.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP front: POST (or GET) /srv/... answers JSON computed by {@link Store}; GET /citazioni/**.mp3 answers a
 * silent MP3 as long as the quote; anything else is 404. Repeated slashes in paths are collapsed.
 */
public final class GameServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private GameServer(HttpServer http, ExecutorService pool, Store store) { this.http = http; this.pool = pool; this.store = store; }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with fresh seed data. */
    public static GameServer start(int port) throws IOException {
        Store store = new Store();
        Seed.fill(store);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "deiduit-stub"); t.setDaemon(true); return t; });
        GameServer g = new GameServer(http, pool, store);
        http.createContext("/", g::handle);
        http.setExecutor(pool);
        http.start();
        return g;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Makes users/get_lista_parametri.do answer another versionCode (default 1). */
    public void setVersionCode(int v) { store.setVersionCode(v); }

    /** How many Facebook invites the user has recorded (users/{id}/insert_utente_inviti_fb.do). */
    public int invitiFb(long user) { synchronized (store) { Store.User u = store.users.get(user); return u == null ? 0 : u.invitiFb; } }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("deiduit.port", "8080"));
        GameServer g = start(port);
        System.out.println("Deiduit stand-in server: http://127.0.0.1:" + g.port() + "/srv/  (quotes: /citazioni/)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP
    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/citazioni/") && (method.equals("GET") || method.equals("HEAD"))) { audio(ex, path, method.equals("HEAD")); return; }
            if (path.startsWith("/srv/") && (method.equals("POST") || method.equals("GET"))) {
                Charset cs = charset(ex.getRequestHeaders().getFirst("Content-Type"));
                Map<String, String> f = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), cs, f);
                parseForm(new String(body, cs), cs, f);
                Object r = route(path.substring(5), f);
                if (r != null) { send(ex, 200, "application/json; charset=UTF-8", Json.write(r).getBytes(StandardCharsets.UTF_8)); return; }
            }
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    // Numeric segments become '*' in the key and are passed in order: users/5/9/aggiungi.do -> [5, 9].
    private Object route(String rest, Map<String, String> f) {
        if (rest.startsWith("/")) rest = rest.substring(1);
        if (rest.isEmpty()) return null;
        StringBuilder key = new StringBuilder(); List<Long> nums = new ArrayList<>();
        for (String seg : rest.split("/")) {
            if (seg.isEmpty()) continue;
            if (key.length() > 0) key.append('/');
            if (seg.matches("-?\\d{1,18}")) { key.append('*'); nums.add(Long.parseLong(seg)); } else key.append(seg);
        }
        long[] n = new long[nums.size()];
        for (int i = 0; i < n.length; i++) n[i] = nums.get(i);
        return store.call(key.toString(), n, f);
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(contentType);
            if (m.find()) try { return Charset.forName(m.group(1)); } catch (RuntimeException ignored) { }
        }
        return StandardCharsets.UTF_8;
    }

    /** Form-urlencoded; a bare name without '=' gives a null value. */
    static void parseForm(String s, Charset cs, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            out.put(dec(eq < 0 ? part : part.substring(0, eq), cs), eq < 0 ? null : dec(part.substring(eq + 1), cs));
        }
    }

    private static String dec(String s, Charset cs) {
        try { return URLDecoder.decode(s, cs); } catch (IllegalArgumentException e) { return s; }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ------------------------------------------------------------------ quotes audio
    /** Silent MPEG-1 Layer III, 32 kbit/s mono 44.1 kHz: 104-byte frames of 1152 samples, as many as the quote lasts. */
    static byte[] silentMp3(int ms) {
        int frames = Math.max(1, (int) Math.ceil(ms * 44.1 / 1152.0));
        byte[] b = new byte[frames * 104];
        for (int i = 0; i < frames; i++) {
            b[i * 104] = (byte) 0xFF; b[i * 104 + 1] = (byte) 0xFB; b[i * 104 + 2] = (byte) 0x10; b[i * 104 + 3] = (byte) 0xC4;
        }
        return b;
    }

    private void audio(HttpExchange ex, String path, boolean head) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (file.endsWith(".mp3")) file = file.substring(0, file.length() - 4);
        byte[] all = silentMp3(store.durataFile(file));
        int from = 0, to = all.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, all.length - Integer.parseInt(m.group(2)));
            else { from = Integer.parseInt(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2))); }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] part = Arrays.copyOfRange(all, from, to + 1);
        if (head) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(code, -1);
            return;
        }
        send(ex, code, "audio/mpeg", part);
    }
}
