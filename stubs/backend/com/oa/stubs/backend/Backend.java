// Stand-in for the app's backend servers (which cannot be had): one HTTPS server on 127.0.0.1:443 for every host the code calls, serving a data folder.
package com.oa.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves, from its data folder:
 * <ul>
 * <li>{@code GET /api/app}: {@code app.json} with {@code server_time} added, only when signed with {@code api_key} of
 * {@code config.json} ({@code Authorization: OTA key:signature}), else 401;</li>
 * <li>{@code GET /api/rss?url=} and {@code /api/radio?url=}: the RSS feed or M3U/PLS playlist fetched at {@code url},
 * as {@code {"data":{"items":[...]}}};</li>
 * <li>{@code GET /api/<path>}: {@code <data>/<path>.json}, its {@code items} paged by {@code page_size} of
 * {@code config.json}; {@code next_page} (the offset of the next page) is sent back as {@code page};</li>
 * <li>{@code GET /api?method=valid_coupon|module_use}, {@code POST /android/register|unregister|read-all-notifications}
 * (push signature checked), each recorded (see {@link #records(String)});</li>
 * <li>{@code GET /files/<path>}: {@code <data>/files/<path>} with its content type.</li>
 * </ul>
 */
public class Backend implements Closeable {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final File mData;
    private final JsonObject mConfig;
    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, List<String>> mRecords = new HashMap<String, List<String>>();
    private final Map<String, Long> mCouponUses = new HashMap<String, Long>();

    /** Starts on the data folder named by the system property {@code oa.backend.data}, else {@code stubs/data}. */
    public static Backend start() throws IOException {
        return start(new File(System.getProperty("oa.backend.data", "stubs/data")));
    }

    /**
     * Starts on the given data folder. The key store is read from {@code oa.backend.keystore} with the password
     * {@code oa.backend.storepass} (by default the JVM's trust store and its password).
     */
    public static Backend start(File dataDir) throws IOException {
        return new Backend(dataDir);
    }

    private Backend(File dataDir) throws IOException {
        mData = dataDir;
        mConfig = readJson(new File(dataDir, "config.json")).getAsJsonObject();
        try {
            char[] password = System.getProperty("oa.backend.storepass",
                    System.getProperty("javax.net.ssl.trustStorePassword", "")).toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(System.getProperty("oa.backend.keystore",
                    System.getProperty("javax.net.ssl.trustStore")));
            try {
                store.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("backend key store: " + e, e);
        }
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    @Override
    public void close() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** What was recorded under kind ("module_use", "valid_coupon", "register", ...), oldest first, as query strings. */
    public synchronized List<String> records(String kind) {
        List<String> list = mRecords.get(kind);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    private synchronized void record(String kind, String what) {
        if (!mRecords.containsKey(kind)) mRecords.put(kind, new ArrayList<String>());
        mRecords.get(kind).add(what);
    }

    // ___________________________________________ Dispatch ___________________________________________

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/files/")) {
                File file = dataFile("files/" + path.substring("/files/".length()));
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
            JsonObject answer;
            if (path.equals("/api/app")) answer = app(exchange, path, new String(body, StandardCharsets.UTF_8));
            else if (path.equals("/api")) answer = method(query);
            else if (path.equals("/api/rss")) answer = wrap(null, rss(fetch(required(query, "url"))));
            else if (path.equals("/api/radio")) answer = wrap(null, playlist(new String(fetch(required(query, "url")), StandardCharsets.UTF_8)));
            else if (path.startsWith("/android/")) answer = push(exchange, path.substring(1), body);
            else if (path.startsWith("/api/")) answer = feed(path.substring("/api/".length()), query.get("page"));
            else throw new Failure(404, "no such endpoint");
            sendJson(exchange, 200, answer);
        } catch (Failure f) {
            sendJson(exchange, f.status, error(f.getMessage()));
        } catch (Exception e) {
            sendJson(exchange, 500, error(e.toString()));
        }
    }

    // ___________________________________________ Endpoints __________________________________________

    /** The app definition, for a request signed as OASignature signs it. */
    private JsonObject app(HttpExchange exchange, String path, String body) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String date = exchange.getRequestHeaders().getFirst("Date");
        if (auth == null || !auth.startsWith("OTA ") || auth.lastIndexOf(':') < 0 || contentType == null || date == null) {
            throw new Failure(401, "unsigned request");
        }
        String key = auth.substring(4, auth.lastIndexOf(':'));
        String signature = auth.substring(auth.lastIndexOf(':') + 1);
        String expected = sha256(exchange.getRequestMethod() + "\n" + body + "\n" + contentType + "\n" + date + "\n" + path);
        if (!key.equals(mConfig.get("api_key").getAsString()) || !expected.equals(signature)) {
            throw new Failure(401, "wrong signature");
        }
        JsonObject app = readJson(new File(mData, "app.json")).getAsJsonObject();
        app.addProperty("server_time", System.currentTimeMillis());
        return app;
    }

    /** {@code /api?method=...}: coupon validation and page statistics. */
    private JsonObject method(Map<String, String> query) throws Exception {
        String method = required(query, "method");
        JsonObject answer = new JsonObject();
        if ("module_use".equals(method)) {
            record(method, "udid=" + required(query, "udid") + "&page=" + required(query, "page"));
            answer.addProperty("status", true);
        } else if ("valid_coupon".equals(method)) {
            String udid = required(query, "udid"), page = query.get("page"), id = required(query, "coupon");
            boolean valid = validCoupon(udid, page, id);
            record(method, "udid=" + udid + "&page=" + page + "&coupon=" + id + "&status=" + valid);
            answer.addProperty("status", valid);
        } else {
            throw new Failure(400, "unknown method " + method);
        }
        return answer;
    }

    /**
     * A coupon (a row of the COUPONS table of app.json) is valid from its date_start to the end of its date_end
     * (dd/MM/yy), once per device in 24 hours.
     */
    private synchronized boolean validCoupon(String udid, String page, String id) throws Exception {
        JsonObject app = readJson(new File(mData, "app.json")).getAsJsonObject();
        JsonObject coupon = null;
        if (app.has("COUPONS")) {
            for (JsonElement row : app.getAsJsonArray("COUPONS")) {
                JsonObject r = row.getAsJsonObject();
                if (r.has("_id") && id.equals(r.get("_id").getAsString())
                        && (page == null || !r.has("page") || page.equals(r.get("page").getAsString()))) coupon = r;
            }
        }
        if (coupon == null) return false;
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
        String start = string(coupon, "date_start"), end = string(coupon, "date_end");
        if (!start.isEmpty() && now < format.parse(start).getTime()) return false;
        if (!end.isEmpty() && now >= format.parse(end).getTime() + DAY) return false;
        String key = udid + "\n" + id;
        Long last = mCouponUses.get(key);
        if (last != null && now - last < DAY) return false;
        mCouponUses.put(key, now);
        return true;
    }

    /** Push calls: the form is checked against its Authorization signature, then recorded. */
    private JsonObject push(HttpExchange exchange, String uri, byte[] body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) throw new Failure(405, "POST only");
        if (!uri.equals("android/register") && !uri.equals("android/unregister")
                && !uri.equals("android/read-all-notifications")) throw new Failure(404, "no such endpoint");
        SortedMap<String, String> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            params.append(params.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        String signature = exchange.getRequestHeaders().getFirst("Authorization");
        if (signature == null || !signature.equals(sha256("POST\n" + uri + "\n" + params))) {
            throw new Failure(401, "wrong signature");
        }
        if (!form.containsKey("token") || !form.containsKey("publickey") || !form.containsKey("timestamp")) {
            throw new Failure(400, "token, publickey and timestamp are required");
        }
        record(uri.substring("android/".length()), params.toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        return answer;
    }

    /** {@code <data>/<path>.json}: its fields, and one page of its items. */
    private JsonObject feed(String path, String page) throws IOException {
        JsonObject source = readJson(dataFile(path + ".json")).getAsJsonObject();
        JsonArray items = source.has("items") ? source.getAsJsonArray("items") : new JsonArray();
        source.remove("items");
        int size = mConfig.get("page_size").getAsInt(), from = 0;
        if (page != null && !page.isEmpty()) {
            try {
                from = Integer.parseInt(page);
            } catch (NumberFormatException e) {
                from = -1;
            }
            if (from < 0 || from >= items.size()) throw new Failure(400, "bad page token " + page);
        }
        JsonArray pageItems = new JsonArray();
        for (int i = from; i < items.size() && i < from + size; i++) pageItems.add(items.get(i));
        if (from + size < items.size()) source.addProperty("next_page", String.valueOf(from + size));
        return wrap(source, pageItems);
    }

    /** The items of an RSS 2.0 feed, with the keys ModuleRssFragment reads. */
    private static JsonArray rss(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagName("item");
        JsonArray items = new JsonArray();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            JsonObject out = new JsonObject();
            out.addProperty("title", child(item, "title", null));
            out.addProperty("content_html", first(child(item, "encoded", null), child(item, "description", null)));
            out.addProperty("author", first(child(item, "author", null), child(item, "creator", null)));
            out.addProperty("url", child(item, "link", null));
            String date = child(item, "pubDate", null);
            out.addProperty("date", date.isEmpty() ? "" : String.valueOf(
                    ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()));
            String image = first(child(item, "content", "url"), child(item, "enclosure", "url"));
            out.addProperty("image", image);
            out.addProperty("thumbnail", first(child(item, "thumbnail", "url"), image));
            items.add(out);
        }
        return items;
    }

    /** The tracks of an M3U or PLS playlist: title and url. */
    private static JsonArray playlist(String text) {
        JsonArray items = new JsonArray();
        Map<String, String> pls = new TreeMap<String, String>();
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (line.matches("(?i)(file|title)\\d+=.*")) {
                pls.put(line.substring(0, line.indexOf('=')).toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                items.add(track(title, line));
                title = null;
            }
        }
        for (int n = 1; pls.containsKey("file" + n); n++) items.add(track(pls.get("title" + n), pls.get("file" + n)));
        return items;
    }

    // ___________________________________________ Helpers ____________________________________________

    private static JsonObject track(String title, String url) {
        JsonObject track = new JsonObject();
        track.addProperty("title", title != null && !title.isEmpty() ? title : url);
        track.addProperty("url", url);
        return track;
    }

    /** The text (or the attribute) of item's first child element of that local name, else "". */
    private static String child(Element item, String localName, String attribute) {
        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
            String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
            if (n instanceof Element && name.equals(localName)) {
                return (attribute == null ? n.getTextContent() : ((Element) n).getAttribute(attribute)).trim();
            }
        }
        return "";
    }

    private static String first(String a, String b) {
        return a.isEmpty() ? b : a;
    }

    private static String string(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    private static JsonObject wrap(JsonObject data, JsonArray items) {
        if (data == null) data = new JsonObject();
        data.add("items", items);
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", false);
        error.addProperty("error", message);
        return error;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) throw new Failure(400, "missing " + name);
        return value;
    }

    /** A file under the data folder, by a URL path whose segments are decoded; 404 when missing. */
    private File dataFile(String rawPath) throws IOException {
        File file = mData;
        for (String segment : rawPath.split("/")) {
            segment = URLDecoder.decode(segment, "UTF-8");
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || segment.contains(File.separator)) {
                throw new Failure(404, "not found");
            }
            file = new File(file, segment);
        }
        if (!file.isFile()) throw new Failure(404, "not found: " + rawPath);
        return file;
    }

    private static byte[] fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static JsonElement readJson(File file) throws IOException {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseReader(reader);
        } finally {
            reader.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) return query;
        for (String field : raw.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** A multipart/form-data (as OkHttp's MultipartBody writes it) or urlencoded form. */
    private static SortedMap<String, String> parseForm(String contentType, byte[] body) throws IOException {
        SortedMap<String, String> form = new TreeMap<String, String>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (contentType == null || !contentType.startsWith("multipart/")) {
            form.putAll(parseQuery(text));
            return form;
        }
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String name = headers.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            String value = part.substring(split + 4);
            form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static String sha256(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
