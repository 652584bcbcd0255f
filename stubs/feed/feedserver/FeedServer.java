/*
 * Stand-in for the news site's servers: the section feeds, the item and comment API, comment
 * posting, article / business / places / event search, the mobile web pages, the photos, and the
 * feedback datastore (its own host, mapped to 127.0.0.1 for the tests, port 80). A small HTTP
 * server (JDK com.sun.net.httpserver) on http://localhost:8089/ whose answers are computed from
 * the files in stubs/feed/data (see FeedData), read by path from the project root.
 *
 * Routes:
 *   GET  /feeder/{path}/index.json               items filed under a section ("happening-now":
 *                                                events running now)
 *   GET  /feeder/{id}.json?mode=production|comments   an item, or its comments (newest first)
 *   GET  /calendar/{id}.json?mode=production|comments the same for events
 *   GET  /feeder/search.json?q=                  articles holding every word in title or body
 *   GET  /feeder/business/search.json?zip=&category=[&q=]   businesses of a category near the zip
 *   GET  /feeder/places/search.json?zip=&q=      businesses near the zip holding the words in
 *                                                name/description
 *   GET  /feeder/calendar/search.json?q=         events holding the words in title/description
 *   POST /api/comment (site,email,password,id,url,title,text)   posts a comment
 *   GET  /datastore/v1/updateData.json?tname=&method=append&datafld[]=&dataval[]=...  stores a row
 *   GET  /datastore/v1/getData.json?tname=       the stored rows (for tests: feedbackRows())
 *   GET  /m/{path}/, /pages/{name}.html          web pages
 *   GET  /images/{name}.png                      a generated solid PNG
 */
package feedserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FeedServer {

    public static final int PORT = 8089;
    /** Port of the feedback datastore's host (api.newsapp.example, mapped to 127.0.0.1). */
    public static final int DATASTORE_PORT = 80;
    public static final String BASE = FeedData.BASE;
    public static final File DATA_DIR = new File("stubs/feed/data");

    private static boolean started;
    private static FeedData data;

    private FeedServer() {
    }

    /**
     * Starts the server once per JVM. A port that is already bound (by this server loaded through
     * another class loader, such as another Robolectric sandbox, or in another test JVM) is taken as
     * served already, and is taken over should it come free.
     */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        try {
            data = new FeedData(DATA_DIR);
        } catch (IOException e) {
            throw new IllegalStateException("feed data not readable in " + DATA_DIR.getAbsolutePath(), e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feed-server");
            t.setDaemon(true);
            return t;
        });
        for (int port : new int[] {PORT, DATASTORE_PORT}) {
            if (!listen(port, executor)) {
                System.err.println("feed stand-in: port " + port + " already bound, assuming it is served");
                // Another test JVM may be the one serving it; take the port over once it is free.
                Thread takeover = new Thread(() -> {
                    try {
                        do {
                            Thread.sleep(500);
                        } while (!listen(port, executor));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }, "feed-server-takeover-" + port);
                takeover.setDaemon(true);
                takeover.start();
            }
        }
        started = true;
    }

    /** Serves the port; false when it is already bound. */
    private static boolean listen(int port, ExecutorService executor) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", FeedServer::handle);
            server.setExecutor(executor);
            server.start();
            return true;
        } catch (BindException e) {
            return false;
        } catch (IOException e) {
            throw new IllegalStateException("feed stand-in cannot listen on port " + port, e);
        }
    }

    /** The feedback rows the datastore has stored (column → value), read from the running server. */
    public static List<Map<String, String>> feedbackRows() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "datastore/v1/getData.json?tname=app_feedback").openConnection();
        List<Map<String, String>> rows = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            JsonArray array = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement e : array) {
                Map<String, String> row = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    row.put(f.getKey(), f.getValue().getAsString());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- requests

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> query = pairs(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/feeder/")) {
                feeder(ex, path.substring("/feeder/".length()), query);
            } else if (path.startsWith("/calendar/") && path.endsWith(".json")) {
                String id = path.substring("/calendar/".length(), path.length() - ".json".length());
                JsonObject item = data.find(id);
                if (item != null && "event".equals(item.get("type").getAsString())) {
                    item(ex, item, first(query, "mode"));
                } else {
                    text(ex, 404, "text/plain", "no event " + id);
                }
            } else if (path.equals("/api/comment")) {
                comment(ex);
            } else if (path.equals("/datastore/v1/updateData.json")) {
                datastore(ex, query);
            } else if (path.equals("/datastore/v1/getData.json")) {
                json(ex, 200, data.feedbackRows());
            } else if (path.startsWith("/m/")) {
                String page = data.mobilePage(path.substring(3).replaceAll("^/+|/+$", ""));
                html(ex, page);
            } else if (path.startsWith("/pages/") && path.endsWith(".html")) {
                html(ex, data.page(path.substring("/pages/".length(), path.length() - ".html".length())));
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                image(ex, path.substring("/images/".length(), path.length() - ".png".length()));
            } else {
                text(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            text(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void feeder(HttpExchange ex, String rest, List<String[]> query) throws IOException {
        String q = first(query, "q");
        if (rest.endsWith("/index.json")) {
            JsonArray items = data.section(rest.substring(0, rest.length() - "/index.json".length()));
            if (items == null) {
                text(ex, 404, "text/plain", "no section " + rest);
            } else {
                json(ex, 200, items);
            }
        } else if (rest.equals("search.json")) {
            json(ex, 200, data.search("article", null, null, q, "title", "body"));
        } else if (rest.equals("business/search.json")) {
            json(ex, 200, data.search("business", first(query, "category"), first(query, "zip"), q, "title", "description"));
        } else if (rest.equals("places/search.json")) {
            json(ex, 200, data.search("business", null, first(query, "zip"), q, "title", "description"));
        } else if (rest.equals("calendar/search.json")) {
            json(ex, 200, data.search("event", null, null, q, "title", "description"));
        } else if (rest.endsWith(".json")) {
            String id = rest.substring(0, rest.length() - ".json".length());
            JsonObject item = data.find(id);
            if (item == null) {
                text(ex, 404, "text/plain", "no item " + id);
            } else {
                item(ex, item, first(query, "mode"));
            }
        } else {
            text(ex, 404, "text/plain", "not found: " + rest);
        }
    }

    private static void item(HttpExchange ex, JsonObject item, String mode) throws IOException {
        if ("comments".equals(mode)) {
            json(ex, 200, data.comments(item.get("id").getAsString()));
        } else {
            json(ex, 200, data.served(item));
        }
    }

    private static void comment(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            text(ex, 405, "text/plain", "POST only");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String[] pair : pairs(body)) {
            form.put(pair[0], pair[1]);
        }
        List<String> errors = data.postComment(form);
        JsonObject answer = new JsonObject();
        if (errors.isEmpty()) {
            answer.addProperty("status", "ok");
            json(ex, 200, answer);
        } else {
            JsonArray list = new JsonArray();
            errors.forEach(list::add);
            answer.add("errors", list);
            json(ex, 400, answer);
        }
    }

    /** Stores a row: each datafld[] names the column of the dataval[] at the same position. */
    private static void datastore(HttpExchange ex, List<String[]> query) throws IOException {
        List<String> fields = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (String[] pair : query) {
            if (pair[0].equals("datafld[]")) {
                fields.add(pair[1]);
            } else if (pair[0].equals("dataval[]")) {
                values.add(pair[1]);
            }
        }
        String table = first(query, "tname");
        if (table == null || !"append".equals(first(query, "method")) || fields.size() != values.size()) {
            JsonObject answer = new JsonObject();
            JsonArray errors = new JsonArray();
            errors.add("tname, method=append and one dataval[] per datafld[] are required");
            answer.add("errors", errors);
            json(ex, 400, answer);
            return;
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("tname", table);
        for (int i = 0; i < fields.size(); i++) {
            row.put(fields.get(i), values.get(i));
        }
        data.appendFeedback(row);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        json(ex, 200, answer);
    }

    /** A solid PNG; names ending in -100, -300 or -full get that version's size. */
    private static void image(HttpExchange ex, String name) throws IOException {
        int width = 64;
        int height = 64;
        if (name.endsWith("-100")) {
            width = 100;
            height = 67;
        } else if (name.endsWith("-300")) {
            width = 300;
            height = 200;
        } else if (name.endsWith("-full")) {
            width = 640;
            height = 427;
        }
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x303030;
        byte[] png = Png.solid(width, height, rgb);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    // ---- helpers

    /** The decoded name/value pairs of a query or form body, in order. */
    private static List<String[]> pairs(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
        return pairs;
    }

    private static String first(List<String[]> pairs, String name) {
        for (String[] pair : pairs) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        text(ex, status, "application/json; charset=UTF-8", body.toString());
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        if (page == null) {
            text(ex, 404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>");
        } else {
            text(ex, 200, "text/html; charset=UTF-8", page);
        }
    }

    private static void text(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
