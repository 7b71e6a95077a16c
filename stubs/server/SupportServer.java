// Stand-in for the support server and the supporter's console, used by the README's start command and by tests.
// Run: java stubs/server/SupportServer.java [port]

package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SupportServer {
    static final String DEFAULTS = String.join("\n", "port=18080", "latest.version=1",
            "company.DEMO=100", "company.DEMO.timeout=5",
            "company.DEMO.fields=tel|Your phone number,email|Your e-mail,name|Your name,memo|What is wrong",
            "company.QUICK=100", "company.QUICK.timeout=1", "company.QUICK.fields=", "company.CLOSED=410");

    private final Properties props;
    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> phones = new HashSet<>();
    private final Map<String, Boolean> sessions = new HashMap<>(); // sid -> live?
    private final Map<String, String> requests = new LinkedHashMap<>(); // guid -> code ("" = pending)
    private final List<String> log = new ArrayList<>();

    private SupportServer(Properties props, int port) throws IOException {
        this.props = props;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Loads the properties (file or defaults), applies overrides, binds 127.0.0.1:port and starts. */
    public static SupportServer start(int port, Properties overrides) {
        Properties p = loadProperties();
        if (overrides != null) p.putAll(overrides);
        try {
            SupportServer s = new SupportServer(p, port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(loadProperties().getProperty("port", "18080").trim());
        SupportServer s = start(port, null);
        System.out.println("SupportServer on 127.0.0.1:" + s.port());
    }

    /** Reads support-server.properties from the working directory or the class location, else the defaults. */
    static Properties loadProperties() {
        List<Path> candidates = new ArrayList<>(List.of(Path.of("stubs", "server", "support-server.properties")));
        try {
            Path loc = Path.of(SupportServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add((Files.isDirectory(loc) ? loc : loc.getParent()).resolve("support-server.properties"));
        } catch (Exception ignored) { } // source launcher or unusual class loader: no location
        Properties p = new Properties();
        try {
            for (Path c : candidates) {
                if (Files.isRegularFile(c)) {
                    try (Reader r = Files.newBufferedReader(c, StandardCharsets.UTF_8)) { p.load(r); return p; }
                }
            }
            p.load(new StringReader(DEFAULTS));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        try {
            body = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
            if (body == null) { status = 404; body = "404"; }
        } catch (RuntimeException e) {
            status = 500; body = "500";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Splits a raw query into URL-decoded values; a name may repeat. */
    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            String[] kv = part.split("=", 2);
            q.computeIfAbsent(dec(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? dec(kv[1]) : "");
        }
        return q;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String one(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static String lines(String... values) { return String.join("\n", values); }

    /** Computes the answer for one request; null means unknown path. */
    synchronized String answer(String path, Map<String, List<String>> q) {
        String sid = one(q, "sid");
        switch (path) {
            case "/connect": {
                String mode = one(q, "mode"), key = one(q, "key");
                boolean ok = ("AUTO".equals(mode) || "CODE".equals(mode)) ? key.matches("\\d{6}") && codes.remove(key)
                        : "PHONE".equals(mode) && !key.isEmpty() && phones.remove(key);
                String newSid = ok ? UUID.randomUUID().toString() : null;
                if (ok) sessions.put(newSid, false);
                log.add("connect " + mode + " " + key + (ok ? " ok" : " 20004"));
                return ok ? "agree " + newSid : "20004";
            }
            case "/agree": {
                boolean accept = "true".equals(one(q, "accept"));
                log.add("agree " + sid + " " + accept);
                if (!Boolean.FALSE.equals(sessions.get(sid))) return "refused";
                if (!accept) { sessions.remove(sid); return "refused"; }
                sessions.put(sid, true);
                return "100";
            }
            case "/close":
                sessions.remove(sid);
                log.add("close " + sid);
                return "100";
            case "/call": return live(sid, "call", one(q, "number"));
            case "/chat": return live(sid, "chat", one(q, "text"));
            case "/event": return live(sid, "event", one(q, "name"));
            case "/session": return Boolean.TRUE.equals(sessions.get(sid)) ? "100" : "0";
            case "/update": {
                String v = one(q, "version");
                String r;
                try { r = Integer.parseInt(v.trim()) < Integer.parseInt(props.getProperty("latest.version", "1").trim()) ? "1" : "0"; }
                catch (NumberFormatException e) { r = "0"; }
                log.add("update " + v + " -> " + r);
                return r;
            }
            case "/company": return company(one(q, "key"));
            case "/request": {
                String key = one(q, "key");
                List<String> info = q.getOrDefault("info", List.of());
                if (!"100".equals(state(key))) { log.add("request " + key + " " + info + " 409"); return "409"; }
                String guid = UUID.randomUUID().toString();
                requests.put(guid, "");
                log.add("request " + key + " " + info);
                return lines("100", guid);
            }
            case "/code": {
                String code = requests.get(one(q, "guid"));
                return code == null || code.isEmpty() ? "200" : lines("100", code);
            }
            case "/cancel": {
                String guid = one(q, "guid");
                requests.remove(guid);
                log.add("cancel " + guid);
                return "100";
            }
            case "/operator/code": return newCode();
            case "/operator/phone": phones.add(one(q, "number")); return "100";
            case "/operator/accept":
                for (Map.Entry<String, String> e : requests.entrySet()) {
                    if (e.getValue().isEmpty()) { e.setValue(newCode()); return lines("100", e.getValue()); }
                }
                return "0";
            case "/operator/close": sessions.remove(sid); return "100";
            case "/operator/log": return String.join("\n", log);
            default: return null;
        }
    }

    /** Records a call/chat/event for a live session. */
    private String live(String sid, String what, String value) {
        if (!Boolean.TRUE.equals(sessions.get(sid))) return "0";
        log.add(what + " " + sid + " " + value);
        return "100";
    }

    /** Configured state of a company, or null. */
    private String state(String key) {
        if (key.isEmpty() || key.contains(".")) return null;
        String s = props.getProperty("company." + key);
        return s == null ? null : s.trim();
    }

    /** Company answer: 100, timeout, fields; another state; or 409. */
    private String company(String key) {
        String state = state(key);
        if (state == null) return "409";
        if (!state.equals("100")) return state;
        List<String> out = new ArrayList<>(List.of("100", props.getProperty("company." + key + ".timeout", "5").trim()));
        for (String f : props.getProperty("company." + key + ".fields", "").split(",")) {
            if (!f.isBlank()) out.add(f.trim());
        }
        return String.join("\n", out);
    }

    /** Issues a fresh, unused 6-digit code. */
    private String newCode() {
        String c;
        do { c = String.format("%06d", random.nextInt(1_000_000)); } while (codes.contains(c));
        codes.add(c);
        return c;
    }
}
