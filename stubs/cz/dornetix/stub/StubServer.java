package cz.dornetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's content server (categories, article lists and details, discussions,
 * live feeds, issues, live matches, galleries, web boxes), which can't be had here. It listens on
 * 127.0.0.1 on a free port; point the app at it with the system property isport.server =
 * getUrl().
 * <p>
 * GET /path serves stubs/data/path.json (data folder resolved against the working directory, the
 * project root). A path with a file extension (e.g. /img/photo.png) serves that file as is with its
 * content type. In served JSON the text ${server} is replaced by the server's own URL, so image
 * links in the data files point back here.
 * <p>
 * POST /path keeps the JSON body (or form fields) in memory under that path; the server gives it
 * an "id" (a running number) when it has none and answers with the kept object plus
 * "status":"ok". A later GET /path serves the kept objects back: appended to the file's array (for
 * an object, to the array under the first of the keys in LIST_KEYS), or as a plain array when there
 * is no file. A kept object whose "id" matches an item already in that array is merged into that
 * item instead (edits, votes on a listed item...). A file holding an object with no such array (a
 * setting such as /config) takes the kept objects' fields over its own instead.
 * <p>
 * Where the app reads another answer, it answers from what it keeps, as the publisher's server
 * would: a second POST /account/delete with the same token gets "status":"exists" (and is not kept
 * again). A POST /purchase {sku, token, user} also becomes that user's subscription, served at
 * /subscription/user as {"active":true, "state":1, "sku", "valid_to":"d. M. yyyy"}: today plus
 * the product's "period" (ISO-8601, e.g. P1M) in the offer of config.json, a month without one.
 * <p>
 * Paging: query parameters page (from 0) with count, or offset with count or limit, cut that same
 * array, after the feed filters flag and commentator kept only the items that have them.
 * <p>
 * As the publisher's server does: /discussion/{id} with no comments yet is an empty thread
 * {"comments":[]}; /gallery/{id}?user= answers a locked gallery with lock 0 when the user's
 * subscription (/subscription/{user}) is active.
 * <p>
 * The older version of the app (cz.selratec.*) is answered by OlderEndpoints.
 * <p>
 * It also stands in for the sign-in service, from the accounts in stubs/data/auth/accounts.json
 * (array of {"sub","email","password","token",...}; never served itself): POST /auth/token with
 * username (e-mail) and password answers {"access_token","token_type":"Bearer"} for a matching
 * account, else 401; GET /auth/userinfo with "Authorization: Bearer token" answers that account
 * without password and token, else 401; POST /auth/logout with the token of an account (form
 * field token) signs out, an unknown token is refused with 401. Other /auth paths are handled like
 * any other.
 */
public class StubServer {

    /** Keys under which a JSON object holds the list that posts extend and paging cuts. */
    public static final String[] LIST_KEYS = {"articles", "comments", "posts", "items", "issues",
            "matches", "categories", "list"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final Map<String, List<JSONObject>> posted = new HashMap<>();
    private int nextId = 1000000;
    private final OlderEndpoints older;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        older = new OlderEndpoints(this, dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free loopback port serving stubs/data from the working directory.
     */
    public static StubServer start() {
        try {
            final StubServer stub = new StubServer(new File("stubs/data").getAbsoluteFile());
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /**
     * Base URL without a trailing slash, e.g. http://127.0.0.1:41234.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Forgets everything that was POSTed, so the data files are served as they are.
     */
    public synchronized void reset() {
        posted.clear();
        older.reset();
    }

    /**
     * The endpoints of the older version of the app, with what it left here.
     */
    public OlderEndpoints getOlder() {
        return older;
    }

    /**
     * What has been POSTed to a path so far (copies), e.g. for a test to check what the app sent.
     */
    public synchronized List<JSONObject> getPosted(String path) {
        final List<JSONObject> list = posted.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/auth/accounts")) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (path.equals("/auth/token") && "POST".equals(exchange.getRequestMethod())) {
                handleToken(exchange);
            } else if (path.equals("/auth/userinfo")) {
                handleUserInfo(exchange);
            } else if (older.handle(exchange, path, query)) {
                // answered as the older version of the app expects
            } else if ("POST".equals(exchange.getRequestMethod())) {
                handlePost(exchange, path);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                handleGet(exchange, path, query);
            } else {
                send(exchange, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleGet(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        final String name = path.replaceAll("^/+|/+$", "");
        if (name.contains("..")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final int dot = name.lastIndexOf('.');
        if (dot > name.lastIndexOf('/')) {
            final File file = new File(dataDir, name);
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, contentType(name.substring(dot + 1)), Files.readAllBytes(file.toPath()));
            return;
        }
        final File file = new File(dataDir, name + ".json");
        final List<JSONObject> kept = getPosted(path);
        // a discussion with no comments yet is an empty thread
        final boolean thread = name.matches("discussion/\\d+");
        Object data = null;
        if (file.isFile()) {
            final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("${server}", getUrl()).trim();
            data = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        } else if (kept.isEmpty() && !thread) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (data == null) {
            data = thread ? new JSONObject().put("comments", new JSONArray()) : new JSONArray();
        }
        // a locked gallery is whole for a user whose subscription is active
        if (name.startsWith("gallery/") && data instanceof JSONObject && isSubscribed(query.get("user"))) {
            ((JSONObject) data).put("lock", 0);
        }
        JSONArray list = null;
        String listKey = null;
        if (data instanceof JSONArray) {
            list = (JSONArray) data;
        } else {
            for (String key : LIST_KEYS) {
                if (((JSONObject) data).optJSONArray(key) != null) {
                    listKey = key;
                    list = ((JSONObject) data).getJSONArray(key);
                    break;
                }
            }
        }
        if (list != null) {
            for (JSONObject item : kept) {
                merge(list, item);
            }
            final JSONArray page = page(filter(list, query), query);
            if (listKey != null) {
                ((JSONObject) data).put(listKey, page);
            } else {
                data = page;
            }
        } else {
            for (JSONObject item : kept) {
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    if (!"id".equals(key)) {
                        ((JSONObject) data).put(key, item.get(key));
                    }
                }
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", data.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handlePost(HttpExchange exchange, String path) throws Exception {
        JSONObject item = parseBody(exchange);
        if (path.equals("/auth/logout") && !hasAccountToken(item.optString("token"))) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            if (path.equals("/account/delete")) {
                for (JSONObject old : getPosted(path)) {
                    if (old.optString("token").equals(item.optString("token"))) {
                        send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"exists\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            }
            if (path.equals("/purchase") && !item.isNull("user")) {
                subscribe(item);
            }
            if (!item.has("id")) {
                item.put("id", nextId++);
            }
            List<JSONObject> list = posted.get(path);
            if (list == null) {
                list = new ArrayList<>();
                posted.put(path, list);
            }
            boolean merged = false;
            for (JSONObject old : list) {
                if (String.valueOf(old.opt("id")).equals(String.valueOf(item.opt("id")))) {
                    copyInto(item, old);
                    item = old;
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                list.add(item);
            }
            final JSONObject answer = new JSONObject(item.toString());
            answer.put("status", "ok");
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean hasAccountToken(String token) throws Exception {
        final JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            if (!token.isEmpty() && token.equals(accounts.getJSONObject(i).optString("token"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The publisher server's part of a purchase: it becomes the user's subscription, for the
     * period of the product in the served offer.
     */
    private void subscribe(JSONObject purchase) throws Exception {
        Period period = Period.ofMonths(1);
        final JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "config.json").toPath()), StandardCharsets.UTF_8));
        final JSONArray products = config.getJSONObject("purchase").getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            final JSONObject product = products.getJSONObject(i);
            if (product.optString("id").equals(purchase.optString("sku")) && product.has("period")) {
                period = Period.parse(product.getString("period"));
            }
        }
        final JSONObject subscription = new JSONObject();
        subscription.put("active", true);
        subscription.put("state", 1);
        subscription.put("sku", purchase.optString("sku"));
        subscription.put("valid_to", LocalDate.now().plus(period).format(DateTimeFormatter.ofPattern("d. M. yyyy")));
        posted.computeIfAbsent("/subscription/" + purchase.getString("user"), key -> new ArrayList<>()).add(subscription);
    }

    private JSONArray accounts() throws Exception {
        final File file = new File(dataDir, "auth/accounts.json");
        if (!file.isFile()) {
            return new JSONArray();
        }
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private void handleToken(HttpExchange exchange) throws Exception {
        final JSONObject form = parseBody(exchange);
        final JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++) {
            final JSONObject account = accounts.getJSONObject(i);
            if (account.optString("email").equalsIgnoreCase(form.optString("username"))
                    && account.optString("password").equals(form.optString("password"))) {
                final JSONObject answer = new JSONObject();
                answer.put("access_token", account.optString("token"));
                answer.put("token_type", "Bearer");
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 401, "text/plain", new byte[0]);
    }

    private void handleUserInfo(HttpExchange exchange) throws Exception {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        final JSONArray accounts = accounts();
        for (int i = 0; token != null && i < accounts.length(); i++) {
            final JSONObject account = accounts.getJSONObject(i);
            if (token.equals(account.optString("token"))) {
                final JSONObject answer = new JSONObject(account.toString().replace("${server}", getUrl()));
                answer.remove("password");
                answer.remove("token");
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 401, "text/plain", new byte[0]);
    }

    /**
     * A JSON object body, or form fields as an object.
     */
    private static JSONObject parseBody(HttpExchange exchange) throws Exception {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            return new JSONObject(body);
        }
        final JSONObject item = new JSONObject();
        for (Map.Entry<String, String> entry : parseQuery(body).entrySet()) {
            item.put(entry.getKey(), entry.getValue());
        }
        return item;
    }

    /**
     * Merges a kept object into the list item with the same id, or appends a copy.
     */
    private static void merge(JSONArray list, JSONObject item) throws Exception {
        final String id = String.valueOf(item.opt("id"));
        for (int i = 0; i < list.length(); i++) {
            final JSONObject old = list.optJSONObject(i);
            if (old != null && id.equals(String.valueOf(old.opt("id")))) {
                copyInto(item, old);
                return;
            }
        }
        list.put(new JSONObject(item.toString()));
    }

    private static void copyInto(JSONObject from, JSONObject to) throws Exception {
        final Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * Whether the user's subscription, as GET /subscription/{user} serves it (its data file, then
     * what was kept for it, the last counting), is active.
     */
    private boolean isSubscribed(String user) throws Exception {
        final File file = new File(dataDir, "subscription/" + user + ".json");
        final JSONObject subscription = user != null && file.isFile()
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        for (JSONObject kept : getPosted("/subscription/" + user)) {
            copyInto(kept, subscription);
        }
        return user != null && subscription.optBoolean("active");
    }

    /**
     * The items that have the query's flag (in their "flag" array) and commentator, as a feed is
     * filtered; the whole list without these parameters.
     */
    private static JSONArray filter(JSONArray list, Map<String, String> query) {
        final String flag = query.get("flag");
        final String commentator = query.get("commentator");
        if (flag == null && commentator == null) {
            return list;
        }
        final JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            if (item == null || (commentator != null && !commentator.equals(item.optString("commentator")))) {
                continue;
            }
            final JSONArray flags = item.optJSONArray("flag");
            boolean flagged = flag == null;
            for (int j = 0; flag != null && flags != null && j < flags.length(); j++) {
                flagged |= flag.equals(flags.optString(j));
            }
            if (flagged) {
                out.put(item);
            }
        }
        return out;
    }

    private static JSONArray page(JSONArray list, Map<String, String> query) throws Exception {
        final int count = toInt(query.containsKey("count") ? query.get("count") : query.get("limit"), -1);
        int from;
        if (query.containsKey("offset")) {
            from = toInt(query.get("offset"), 0);
        } else if (query.containsKey("page") && count > 0) {
            from = toInt(query.get("page"), 0) * count;
        } else {
            return list;
        }
        final int to = count < 0 ? list.length() : Math.min(list.length(), from + count);
        final JSONArray page = new JSONArray();
        for (int i = Math.max(0, from); i < to; i++) {
            page.put(list.get(i));
        }
        return page;
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        final Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String part : raw.split("&")) {
            final int eq = part.indexOf('=');
            try {
                if (eq < 0) {
                    map.put(URLDecoder.decode(part, "UTF-8"), "");
                } else {
                    map.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    private static String contentType(String extension) {
        switch (extension.toLowerCase()) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
