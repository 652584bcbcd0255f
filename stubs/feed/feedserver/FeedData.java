/*
 * Part of the stand-in for the news site's servers (see FeedServer): the data behind its answers.
 * Items, comments and users are read from the files in stubs/feed/data. Times there are minutes
 * relative to now ("_start", "_end", "_updated" on items, "_ago" on comments) and become epoch
 * seconds counted from the moment the data was loaded, so the data never goes stale and an item
 * keeps the same times for the whole run. Keys starting with "_" are
 * the stand-in's own and are not served: "_filed" lists the section paths an item is filed
 * under, "_categories" a business's search categories, "_images" the images whose size versions
 * ("100", "300", "full") are built here.
 */
package feedserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FeedData {

    static final String BASE = "http://localhost:8089/";

    /** Image size versions served for every image: tag, width, height. */
    private static final Object[][] VERSIONS = {{"100", 100, 67}, {"300", 300, 200}, {"full", 640, 427}};

    private final List<JsonObject> items = new ArrayList<>();
    private final Map<String, List<JsonObject>> comments = new LinkedHashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final File pagesDir;
    /** "Now" for the relative times of the data files: the moment the data was loaded. */
    private final long loadedAt = now();

    FeedData(File dir) throws IOException {
        for (JsonElement e : read(new File(dir, "items.json")).getAsJsonArray()) {
            items.add(e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : read(new File(dir, "comments.json")).getAsJsonObject().entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : e.getValue().getAsJsonArray()) {
                list.add(c.getAsJsonObject());
            }
            comments.put(e.getKey(), list);
        }
        for (JsonElement e : read(new File(dir, "users.json")).getAsJsonArray()) {
            users.add(e.getAsJsonObject());
        }
        pagesDir = new File(dir, "pages");
    }

    private static JsonElement read(File file) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- items

    /** The raw item with this id, or null. */
    synchronized JsonObject find(String id) {
        for (JsonObject item : items) {
            if (item.get("id").getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The section paths an item is listed under: its "_filed" paths and an event's "sections". */
    private static List<String> filed(JsonObject item) {
        List<String> paths = new ArrayList<>();
        for (String key : new String[] {"_filed", "sections"}) {
            if (item.has(key)) {
                for (JsonElement e : item.getAsJsonArray(key)) {
                    paths.add(e.getAsString());
                }
            }
        }
        return paths;
    }

    private static String type(JsonObject item) {
        return item.get("type").getAsString();
    }

    private static long minutes(JsonObject item, String key, long fallback) {
        return item.has(key) ? item.get(key).getAsLong() : fallback;
    }

    /** Whether an event runs now: it started at or before now and ends after now. */
    private static boolean isRunning(JsonObject item) {
        return "event".equals(type(item)) && minutes(item, "_start", 0) <= 0 && minutes(item, "_end", 0) > 0;
    }

    /** The item as the feeds serve it: times in epoch seconds, image versions, comment count. */
    synchronized JsonObject served(JsonObject raw) {
        long now = loadedAt;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : raw.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        String id = raw.get("id").getAsString();
        long start = minutes(raw, "_start", 0);
        o.addProperty("starttime", now + start * 60);
        o.addProperty("lastupdated", now + minutes(raw, "_updated", start) * 60);
        if (raw.has("_end")) {
            long end = minutes(raw, "_end", start);
            o.addProperty("endtime", now + end * 60);
            o.addProperty("duration", (end - start) * 60);
        }
        if (!o.has("url")) {
            List<String> paths = filed(raw);
            String path = "event".equals(type(raw)) ? "calendar" : (paths.isEmpty() ? "news" : paths.get(0));
            o.addProperty("url", BASE + "m/" + path + "/" + id + "/");
        }
        if (raw.has("_images")) {
            JsonArray images = new JsonArray();
            for (JsonElement e : raw.getAsJsonArray("_images")) {
                JsonObject src = e.getAsJsonObject();
                String imageId = src.get("id").getAsString();
                JsonObject image = new JsonObject();
                image.addProperty("id", imageId);
                image.addProperty("description", src.has("description") ? src.get("description").getAsString() : "");
                image.addProperty("byline", src.has("byline") ? src.get("byline").getAsString() : "");
                JsonObject versions = new JsonObject();
                for (Object[] v : VERSIONS) {
                    JsonObject version = new JsonObject();
                    version.addProperty("url", BASE + "images/" + imageId + "-" + v[0] + ".png");
                    version.addProperty("width", (Integer) v[1]);
                    version.addProperty("height", (Integer) v[2]);
                    versions.add((String) v[0], version);
                }
                image.add("versions", versions);
                images.add(image);
            }
            o.add("images", images);
        }
        o.addProperty("commentCount", commentsOf(id).size());
        return o;
    }

    private JsonArray servedAll(List<JsonObject> raws) {
        JsonArray array = new JsonArray();
        for (JsonObject raw : raws) {
            array.add(served(raw));
        }
        return array;
    }

    /**
     * The items filed under a section path, in the data's order; "happening-now" gives the
     * events running now. Null when nothing is filed under the path.
     */
    synchronized JsonArray section(String path) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) {
            if ("happening-now".equals(path) ? isRunning(item) : filed(item).contains(path)) {
                found.add(item);
            }
        }
        if (found.isEmpty() && !"happening-now".equals(path)) {
            return null;
        }
        return servedAll(found);
    }

    /** Whether every word of the query is in one of the item's fields (case-insensitive). */
    private static boolean holds(JsonObject item, String query, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (item.has(field)) {
                text.append(item.get(field).getAsString()).append(' ');
            }
        }
        String haystack = text.toString().toLowerCase(Locale.US);
        for (String word : (query == null ? "" : query).toLowerCase(Locale.US).trim().split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items of one type that hold the query's words in the given fields; with a zip, only those
     * whose zipCode lies in its area (the same first three digits).
     */
    synchronized JsonArray search(String type, String category, String zip, String query, String... fields) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) {
            if (!type.equals(type(item)) || !holds(item, query, fields)) {
                continue;
            }
            if (zip != null && !(item.has("zipCode") && zip.length() >= 3
                    && item.get("zipCode").getAsString().startsWith(zip.substring(0, 3)))) {
                continue;
            }
            if (category != null) {
                boolean inCategory = false;
                if (item.has("_categories")) {
                    for (JsonElement e : item.getAsJsonArray("_categories")) {
                        inCategory |= e.getAsString().equalsIgnoreCase(category);
                    }
                }
                if (!inCategory) {
                    continue;
                }
            }
            found.add(item);
        }
        return servedAll(found);
    }

    // ---- comments

    private synchronized List<JsonObject> commentsOf(String id) {
        List<JsonObject> list = comments.get(id);
        return list == null ? Collections.<JsonObject>emptyList() : list;
    }

    /** ?mode=comments: the item's comments, newest first. */
    synchronized JsonArray comments(String id) {
        long now = loadedAt;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject raw : commentsOf(id)) {
            JsonObject c = new JsonObject();
            c.addProperty("username", raw.get("username").getAsString());
            if (raw.has("avatar")) {
                c.addProperty("avatar", raw.get("avatar").getAsString());
            }
            c.addProperty("timestamp", raw.has("_ago") ? now - raw.get("_ago").getAsLong() * 60 : raw.get("timestamp").getAsLong());
            c.addProperty("body", raw.get("body").getAsString());
            list.add(c);
        }
        list.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    /** Checks and stores a posted comment; returns the errors, empty when it was taken. */
    synchronized List<String> postComment(Map<String, String> form) {
        List<String> errors = new ArrayList<>();
        JsonObject user = null;
        for (JsonObject u : users) {
            if (u.get("email").getAsString().equalsIgnoreCase(form.getOrDefault("email", ""))) {
                user = u;
            }
        }
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            errors.add("Invalid e-mail or password.");
        }
        String text = form.getOrDefault("text", "").trim();
        if (text.isEmpty()) {
            errors.add("The comment is empty.");
        }
        String id = form.getOrDefault("id", "");
        JsonObject item = find(id);
        if (item == null || !item.has("supportsComments") || !item.get("supportsComments").getAsBoolean()) {
            errors.add("This item takes no comments.");
        }
        if (errors.isEmpty()) {
            JsonObject c = new JsonObject();
            c.addProperty("username", user.get("username").getAsString());
            if (user.has("avatar")) {
                c.addProperty("avatar", user.get("avatar").getAsString());
            }
            c.addProperty("timestamp", now());
            c.addProperty("body", text);
            comments.computeIfAbsent(id, k -> new ArrayList<>()).add(c);
        }
        return errors;
    }

    // ---- datastore, pages

    synchronized void appendFeedback(Map<String, String> row) {
        feedback.add(row);
    }

    synchronized JsonArray feedbackRows() {
        JsonArray array = new JsonArray();
        for (Map<String, String> row : feedback) {
            JsonObject o = new JsonObject();
            row.forEach(o::addProperty);
            array.add(o);
        }
        return array;
    }

    /** A static page from data/pages, or null. */
    String page(String name) throws IOException {
        File file = new File(pagesDir, name + ".html");
        if (!name.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The mobile-web page for a path: the item whose id is its last segment, or a list of the
     * items filed under the path or below it. Null when neither exists.
     */
    synchronized String mobilePage(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        JsonObject item = find(last);
        StringBuilder html = new StringBuilder("<html><body style=\"color:#222;background:#fff\">");
        if (item != null) {
            html.append("<h1>").append(escape(item.get("title").getAsString())).append("</h1>");
            if (item.has("byline")) {
                html.append("<p><i>").append(escape(item.get("byline").getAsString())).append("</i></p>");
            }
            String key = item.has("body") ? "body" : "description";
            if (item.has(key)) {
                html.append(item.get(key).getAsString());
            }
        } else {
            html.append("<h1>").append(escape(path)).append("</h1><ul>");
            int count = 0;
            for (JsonObject i : items) {
                for (String p : filed(i)) {
                    if (p.equals(path) || p.startsWith(path + "/")) {
                        String url = served(i).get("url").getAsString();
                        html.append("<li><a href=\"").append(escape(url)).append("\">")
                                .append(escape(i.get("title").getAsString())).append("</a></li>");
                        count++;
                        break;
                    }
                }
            }
            if (count == 0) {
                return null;
            }
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
