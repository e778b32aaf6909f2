// Stand-in for the IPTV panel server that the app's account (loginPrefs serverUrl/serverPort,
// username, password) points at. It serves, from files in DATA_DIR, only what the app calls,
// and checks the account's username and password on every request.
//
// Start:      java stubs/panel/PanelServer.java PORT DATA_DIR      (binds 127.0.0.1; PORT 0 = any free port)
// In-process: HttpServer s = panel.PanelServer.start(0, dataDir); int port = s.getAddress().getPort(); ... s.stop(0);
//
// DATA_DIR:
//   account.properties                      username=... and password=... (read on each request)
//   live_categories.json, live_streams.json, vod_categories.json, vod_streams.json   (JSON arrays, served as-is)
//   guide.xml                               XMLTV template, see below
//   live/ID.EXT, movie/ID.EXT, series/ID.EXT, timeshift/ID.EXT                      (stream bytes)
//
// Routes (GET):
//   /player_api.php?username=U&password=P&action=get_live_categories|get_live_streams|get_vod_categories|get_vod_streams
//       -> application/json; wrong account 401 {"user_info":{"auth":0}}; other/missing action 400 []
//   /xmltv.php?username=U&password=P        -> text/xml, the guide rendered from guide.xml
//   /live/U/P/ID.EXT, /movie/U/P/ID.EXT, /series/U/P/ID.EXT, /timeshift/U/P/DURATION/START/ID.EXT
//       -> the file's bytes with Content-Length; 401 wrong account; 404 file absent
//
// Guide template notation: in guide.xml every start="..." and stop="..." attribute holds a signed whole
// number of MINUTES relative to the current minute (UTC) at the time of the request
// (e.g. start="-140" stop="-80" = from 140 to 80 minutes before it).
// They are written out as XMLTV times "yyyyMMddHHmmss +0000". Everything else is copied unchanged.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PanelServer {

    private static final Pattern TEMPLATE_TIME = Pattern.compile("\\b(start|stop)=\"([+-]?\\d+)\"");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+");
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");

    private final File dataDir;

    private PanelServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/panel/PanelServer.java PORT DATA_DIR");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.err.println("panel: listening on 127.0.0.1:" + server.getAddress().getPort()
                + ", data " + new File(args[1]).getAbsolutePath());
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) serving dataDir; stop it with stop(0). */
    public static HttpServer start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "account.properties").isFile()) {
            throw new IllegalArgumentException("no account.properties in " + dataDir);
        }
        PanelServer panel = new PanelServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", panel::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "panel-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        long bytes = 0;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                status = 405;
                bytes = send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/player_api.php")) {
                Map<String, String> q = query(ex);
                if (!accountOk(q.get("username"), q.get("password"))) {
                    status = 401;
                    bytes = send(ex, 401, "application/json", "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8));
                } else {
                    // Any other action, or none, gets 400 with [] here, whereas a panel answers a
                    // request without an action with the account's user and server info.
                    String file = apiFile(q.get("action"));
                    if (file == null) {
                        status = 400;
                        bytes = send(ex, 400, "application/json", "[]".getBytes(StandardCharsets.UTF_8));
                    } else {
                        status = 200;
                        bytes = send(ex, 200, "application/json", Files.readAllBytes(new File(dataDir, file).toPath()));
                    }
                }
            } else if (path.equals("/xmltv.php")) {
                Map<String, String> q = query(ex);
                if (!accountOk(q.get("username"), q.get("password"))) {
                    status = 401;
                    bytes = send(ex, 401, "text/plain", "unauthorized\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    status = 200;
                    bytes = send(ex, 200, "text/xml; charset=utf-8", renderGuide().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                String[] seg = path.split("/", -1); // seg[0] is "" (path starts with "/")
                for (int i = 0; i < seg.length; i++) {
                    seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
                }
                String kind = seg.length > 1 ? seg[1] : "";
                boolean plain = seg.length == 5 && (kind.equals("live") || kind.equals("movie") || kind.equals("series"));
                boolean timeshift = seg.length == 7 && kind.equals("timeshift");
                if (!plain && !timeshift) {
                    status = 404;
                    bytes = send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                } else if (!accountOk(seg[2], seg[3])) {
                    status = 401;
                    bytes = send(ex, 401, "text/plain", "unauthorized\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    // Only the last segment picks the file, so the timeshift duration and start
                    // are ignored and the whole file is sent, where a panel serves the archive
                    // from that start for that duration; live files likewise end, unlike a panel's
                    // live streams.
                    String name = seg[seg.length - 1];
                    File f = new File(new File(dataDir, kind), name);
                    if (!SAFE_NAME.matcher(name).matches() || !f.isFile()) {
                        status = 404;
                        bytes = send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                    } else {
                        status = 200;
                        bytes = sendFile(ex, f);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("panel: error " + e);
            try {
                send(ex, 500, "text/plain", "error\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers may already be sent
            }
        } finally {
            System.err.println("panel: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + bytes + " bytes)");
            ex.close();
        }
    }

    private static String apiFile(String action) {
        if (action == null) {
            return null;
        }
        switch (action) {
            case "get_live_categories": return "live_categories.json";
            case "get_live_streams": return "live_streams.json";
            case "get_vod_categories": return "vod_categories.json";
            case "get_vod_streams": return "vod_streams.json";
            default: return null;
        }
    }

    private boolean accountOk(String username, String password) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(dataDir, "account.properties").toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        String u = p.getProperty("username");
        String pw = p.getProperty("password");
        return u != null && pw != null && u.equals(username) && pw.equals(password);
    }

    private String renderGuide() throws IOException {
        String template = Files.readString(new File(dataDir, "guide.xml").toPath(), StandardCharsets.UTF_8);
        ZonedDateTime base = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        Matcher m = TEMPLATE_TIME.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String time = base.plusMinutes(Long.parseLong(m.group(2))).format(XMLTV_TIME);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + "=\"" + time + "\""));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        return body.length;
    }

    private static long sendFile(HttpExchange ex, File f) throws IOException {
        long len = f.length();
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.sendResponseHeaders(200, len == 0 ? -1 : len);
        try (InputStream in = new FileInputStream(f); OutputStream os = ex.getResponseBody()) {
            return in.transferTo(os);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "ts": return "video/mp2t";
            case "mp4": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            default: return "application/octet-stream";
        }
    }
}
