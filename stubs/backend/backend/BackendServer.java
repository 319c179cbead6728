/*
 * Stand-in (stubs/) for the servers the app talks to and that can't be had here: its scanner and
 * places service, the update list, the public site the diagnostics ping and the scanners' streams.
 * One HTTP server on this machine that the JVM's proxy settings (http.proxyHost/http.proxyPort)
 * point all of the app's HTTP at; it answers by path, whatever host the app names, and computes
 * each answer from the request and the data files in stubs/backend/data.
 *
 *   .../scanners?latitude&longitude&distance  the scanners within distance miles
 *   .../places/suggest/<text>                 the places whose name holds the text, ignoring case
 *   .../places/details/<id>                   that place's address and position, else 404
 *   /apps.json                                the update list
 *   /stream/<name>                            audio at a steady rate, ICY titles if asked
 *   /playlist/<name>.m3u|.pls|.xspf|.html     a playlist of each kind pointing at /stream/<name>
 *   /redirect/<n>/<name>                      n redirects, the last one relative, to /stream/<name>
 *   /                                         a small page (any host)
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class BackendServer {
    /** Audio bytes a second (128 kbit/s) and between two ICY metadata blocks. */
    static final int BYTE_RATE = 16000;
    static final int META_INTERVAL = 8000;

    private static final Pattern SUGGEST = Pattern.compile(".*/places/suggest/([^/]+)");
    private static final Pattern DETAILS = Pattern.compile(".*/places/details/([^/]+)");
    private static final Pattern PLAYLIST = Pattern.compile("/playlist/([\\w-]+)\\.(m3u|pls|xspf|html)");
    private static final Pattern REDIRECT = Pattern.compile("/redirect/(\\d+)/([\\w-]+)");

    private final File dataDir;

    private BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server on a free loopback port and points the JVM's HTTP proxy at it. */
    public static HttpServer start(File dataDir) throws IOException {
        final BackendServer backend = new BackendServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } catch (Exception e) {
                // The client went away mid-stream, or the request was malformed.
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        // Only plain-HTTP requests follow these properties; https.proxyHost is left unset. HTTPS
        // calls therefore never reach this server, unlike the real services, which answer whatever
        // scheme they serve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        Matcher matcher;
        String title = path.startsWith("/stream/") ? streamTitle(path) : null;
        if (path.endsWith("/scanners")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            scanners(exchange, Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")),
                    Double.parseDouble(query.get("distance")));
        } else if ((matcher = SUGGEST.matcher(path)).matches()) {
            String text = URLDecoder.decode(matcher.group(1), "UTF-8").toLowerCase(Locale.US);
            JSONArray places = new JSONArray();
            JSONArray all = data("places.json").getJSONArray("places");
            for (int i = 0; i < all.length(); i++) {
                JSONObject place = all.getJSONObject(i);
                if (place.getString("name").toLowerCase(Locale.US).contains(text)) {
                    places.put(new JSONObject().put("id", place.get("id")).put("name", place.get("name")));
                }
            }
            json(exchange, new JSONObject().put("places", places));
        } else if ((matcher = DETAILS.matcher(path)).matches()) {
            String id = URLDecoder.decode(matcher.group(1), "UTF-8");
            JSONArray all = data("places.json").getJSONArray("places");
            for (int i = 0; i < all.length(); i++) {
                JSONObject place = all.getJSONObject(i);
                if (place.getString("id").equals(id)) {
                    json(exchange, new JSONObject().put("address", place.get("address"))
                            .put("latitude", place.get("latitude")).put("longitude", place.get("longitude")));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "Unknown place\n");
        } else if (path.equals("/apps.json")) {
            json(exchange, data("apps.json"));
        } else if (title != null) {
            stream(exchange, title);
        } else if ((matcher = PLAYLIST.matcher(path)).matches()) {
            playlist(exchange, matcher.group(2), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/" + matcher.group(1));
        } else if ((matcher = REDIRECT.matcher(path)).matches()) {
            int count = Integer.parseInt(matcher.group(1));
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", count > 0 ? host + "/redirect/" + (count - 1) + "/" + matcher.group(2) : "/stream/" + matcher.group(2));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/")) {
            send(exchange, 200, "text/html", "<html><body>OK</body></html>\n");
        } else {
            send(exchange, 404, "text/plain", "Not found\n");
        }
    }

    private void scanners(HttpExchange exchange, double latitude, double longitude, double distance) throws Exception {
        JSONArray scanners = new JSONArray();
        JSONArray all = data("scanners.json").getJSONArray("scanners");
        for (int i = 0; i < all.length(); i++) {
            JSONObject scanner = all.getJSONObject(i);
            if (miles(latitude, longitude, scanner.getDouble("latitude"), scanner.getDouble("longitude")) <= distance) {
                scanners.put(scanner);
            }
        }
        json(exchange, new JSONObject().put("scanners", scanners));
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The title of the scanner whose stream ends in this path, or null for no such stream. */
    private String streamTitle(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        JSONArray all = data("scanners.json").getJSONArray("scanners");
        for (int i = 0; i < all.length(); i++) {
            String stream = all.getJSONObject(i).getString("stream");
            if (stream.matches(".*/(stream|redirect/\\d+)/" + Pattern.quote(name)) || stream.matches(".*/playlist/" + Pattern.quote(name) + "\\.\\w+")) {
                return all.getJSONObject(i).getString("title");
            }
        }
        return null;
    }

    /** Endless audio (silent MPEG frames) at BYTE_RATE, with a StreamTitle block every META_INTERVAL bytes when asked. */
    @SuppressWarnings("unchecked")
    private void stream(HttpExchange exchange, String title) throws Exception {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) {
            // Stream servers send icy-metaint in lower case, which players look up as is; Headers would capitalize it.
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put("icy-metaint", List.of(Integer.toString(META_INTERVAL)));
        }
        exchange.sendResponseHeaders(200, 0);
        byte[] meta = icyBlock("StreamTitle='" + title + " (live)';");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        OutputStream out = exchange.getResponseBody();
        long sent = 0;
        long start = System.currentTimeMillis();
        while (true) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            for (int i = 0; i < BYTE_RATE / 10; i++, sent++) {
                if (icy && sent > 0 && sent % META_INTERVAL == 0) {
                    chunk.write(meta);
                }
                chunk.write(frame[(int) (sent % frame.length)]);
            }
            out.write(chunk.toByteArray());
            out.flush();
            Thread.sleep(Math.max(0, start + sent * 1000 / BYTE_RATE - System.currentTimeMillis()));
        }
    }

    private static byte[] icyBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private void playlist(HttpExchange exchange, String kind, String url) throws IOException {
        switch (kind) {
            case "m3u":
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n" + url + "\n");
                break;
            case "pls":
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=Live\n");
                break;
            case "xspf":
                send(exchange, 200, "application/xspf+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n<trackList>\n<track>\n"
                        + "<location>" + url + "</location>\n</track>\n</trackList>\n</playlist>\n");
                break;
            default:
                send(exchange, 200, "text/html; charset=UTF-8", "<html><body>\n<h1>Live</h1>\n<audio controls src=\""
                        + url + "\"></audio>\n</body></html>\n");
        }
    }

    private JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return result;
    }

    /** JSON, gzipped when the request accepts it. */
    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, "application/json", bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
