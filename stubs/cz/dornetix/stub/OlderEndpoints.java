package cz.dornetix.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stand-in server's part for the older version of the app (cz.selratec.*), whose content
 * server speaks XML and plain answers:
 * <ul>
 * <li>GET /path serves stubs/data/path.xml or path.html (when there is no path.json), with
 * ${server} replaced by the server's URL. A "page" query (from 0, 20 items a page) cuts the
 * elements under the XML root.</li>
 * <li>/app_export/mobile_app_purchased/{device}/{product}/store (POST, form field receipt_arr: the
 * store's purchase JSON in base64) keeps the device's subscription: from the purchase time for the
 * days that stubs/data/app_export/mobile_app_purchased/products.json gives the bought product; a
 * purchase the store does not report as made (purchaseState other than 0) or of another product
 * is refused. With get=1, and on GET .../get, the answer is the device's subscriptions as a JSON
 * array of {date (the server's time now), date_start, date_end, days} in CET.</li>
 * <li>/app_export/tokens/{token}/app/2/{device} keeps a device's push token ("ok", or "exists" when
 * kept before); .../app/2/del forgets it; /app_export/tokens/{token}/sm_matches/{id} keeps a match
 * reminder and .../del forgets it.</li>
 * <li>/ads/video/{ad}/{event} keeps a video ad's tracking hit (start, complete, close, ...) and
 * answers 200.</li>
 * </ul>
 * What was kept is handed out by getKept.
 */
public class OlderEndpoints {

    private static final int PAGE_SIZE = 20;
    private static final String PURCHASED = "/app_export/mobile_app_purchased/";
    private static final String TOKENS = "/app_export/tokens/";
    private static final String AD_EVENTS = "/ads/video/";

    private final StubServer server;
    private final File dataDir;
    private final Map<String, List<JSONObject>> kept = new HashMap<>();

    OlderEndpoints(StubServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    synchronized void reset() {
        kept.clear();
    }

    /**
     * What the older app has left here: "purchases/{device}" (subscriptions), "tokens" ({token,
     * device}), "matches/{token}" ({id}) and "ads/video/{ad}" ({event}, in order).
     */
    public synchronized List<JSONObject> getKept(String key) {
        final List<JSONObject> list = kept.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Answers an older endpoint; false when the path is none of them.
     */
    boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.startsWith(PURCHASED)) {
            handlePurchased(exchange, path.substring(PURCHASED.length()).split("/"), query);
            return true;
        }
        if (path.startsWith(TOKENS)) {
            handleTokens(exchange, path.substring(TOKENS.length()).split("/"));
            return true;
        }
        if (path.startsWith(AD_EVENTS)) {
            final String[] parts = path.substring(AD_EVENTS.length()).split("/");
            synchronized (this) {
                kept.computeIfAbsent("ads/video/" + parts[0], k -> new ArrayList<>())
                        .add(new JSONObject().put("event", parts.length > 1 ? parts[1] : ""));
            }
            send(exchange, 200, "text/plain", "ok");
            return true;
        }
        final String name = path.replaceAll("^/+|/+$", "");
        if (!"GET".equals(exchange.getRequestMethod()) || name.contains("..") || new File(dataDir, name + ".json").isFile()) {
            return false;
        }
        final File xml = new File(dataDir, name + ".xml");
        final File html = new File(dataDir, name + ".html");
        if (xml.isFile()) {
            String text = read(xml);
            if (query.containsKey("page")) {
                text = page(text, Integer.parseInt(query.get("page")));
            }
            send(exchange, 200, "text/xml; charset=utf-8", text);
            return true;
        }
        if (html.isFile()) {
            send(exchange, 200, "text/html; charset=utf-8", read(html));
            return true;
        }
        return false;
    }

    private void handlePurchased(HttpExchange exchange, String[] parts, Map<String, String> query) throws Exception {
        if (parts.length < 3) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        final String key = "purchases/" + parts[0];
        if ("store".equals(parts[2]) && "POST".equals(exchange.getRequestMethod())) {
            final String receipt = formField(exchange, "receipt_arr");
            final JSONObject purchase = new JSONObject(new String(Base64.getMimeDecoder().decode(receipt), StandardCharsets.UTF_8));
            final JSONObject products = new JSONObject(read(new File(dataDir, "app_export/mobile_app_purchased/products.json")));
            final int days = products.optInt(purchase.optString("productId"), 0);
            if (purchase.optInt("purchaseState", -1) != 0 || days <= 0) {
                send(exchange, 400, "text/plain", "refused");
                return;
            }
            final long start = purchase.getLong("purchaseTime");
            final JSONObject subscription = new JSONObject();
            subscription.put("token", purchase.optString("purchaseToken"));
            subscription.put("date_start", format(start));
            subscription.put("date_end", format(start + days * 86400000L));
            subscription.put("days", String.valueOf(days));
            synchronized (this) {
                final List<JSONObject> list = kept.computeIfAbsent(key, k -> new ArrayList<>());
                list.removeIf(old -> old.optString("token").equals(subscription.optString("token")));
                list.add(subscription);
            }
            if (!"1".equals(query.get("get"))) {
                send(exchange, 200, "text/plain", "ok");
                return;
            }
        } else if (!"get".equals(parts[2])) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        final JSONArray answer = new JSONArray();
        for (JSONObject subscription : getKept(key)) {
            final JSONObject item = new JSONObject(subscription.toString());
            item.put("date", format(System.currentTimeMillis()));
            answer.put(item);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private void handleTokens(HttpExchange exchange, String[] parts) throws Exception {
        if (parts.length >= 3 && "sm_matches".equals(parts[1])) {
            final String key = "matches/" + parts[0];
            final JSONObject match = new JSONObject().put("id", parts[2]);
            synchronized (this) {
                final List<JSONObject> list = kept.computeIfAbsent(key, k -> new ArrayList<>());
                list.removeIf(old -> old.optString("id").equals(parts[2]));
                if (parts.length < 4 || !"del".equals(parts[3])) {
                    list.add(match);
                }
            }
            send(exchange, 200, "text/plain", "ok");
        } else if (parts.length >= 4 && "app".equals(parts[1])) {
            final String token = parts[0];
            final boolean existed;
            synchronized (this) {
                final List<JSONObject> list = kept.computeIfAbsent("tokens", k -> new ArrayList<>());
                existed = list.removeIf(old -> old.optString("token").equals(token));
                if (!"del".equals(parts[3])) {
                    list.add(new JSONObject().put("token", token).put("device", parts[3]));
                }
            }
            send(exchange, 200, "text/plain", existed && !"del".equals(parts[3]) ? "exists" : "ok");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    private static String format(long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("CET"));
        return format.format(new Date(time));
    }

    /**
     * The page's slice of the elements under the root.
     */
    private static String page(String xml, int page) throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        final List<Node> items = new ArrayList<>();
        final NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                items.add(children.item(i));
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (i < page * PAGE_SIZE || i >= (page + 1) * PAGE_SIZE) {
                doc.getDocumentElement().removeChild(items.get(i));
            }
        }
        final StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /**
     * A field of a multipart/form-data body.
     */
    private static String formField(HttpExchange exchange, String name) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final int at = body.indexOf("name=\"" + name + "\"");
        final int start = at < 0 ? -1 : body.indexOf("\r\n\r\n", at);
        if (start < 0) {
            throw new IOException("no field " + name);
        }
        final int end = body.indexOf("\r\n--", start + 4);
        return body.substring(start + 4, end < 0 ? body.length() : end);
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${server}", server.getUrl());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        StubServer.send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
