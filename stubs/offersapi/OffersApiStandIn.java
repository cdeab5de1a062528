/*
 * A plain stand-in for the offers web API, which is an ad service and is not rebuilt here. It is
 * a small HTTP server on 127.0.0.1 and a free port that answers the Target/Method calls that the
 * SDK makes, each answer computed from the query and from the offers in a JSON data file:
 *
 *   {"offers": [{"id": "1", "name": "...", "description": "...", "conversion_cap": "0",
 *                "countries": ["US"], "categories": ["4", "10", "33"], "thumbnail": true,
 *                "files": [{"id": "11", "type": "image banner", "width": 320, "height": 50}],
 *                "rules": [{"action": "allow", "rule": {...}}]}]}
 *
 * "rules" may instead be a text: the targeting call then refuses the offer with it. Like the
 * service, it reports a refused call in the reply's errorMessage.
 *
 * It also serves the images that it hands out (one placeholder PNG), the tracking link
 * /aff_c?offer_id=ID, which redirects to /preview/ID, and that preview page.
 */
package offersapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersApiStandIn {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JSONArray offers;
    private final Set<String> images = new HashSet<>();
    private final byte[] png;

    public OffersApiStandIn(String data) throws IOException, JSONException {
        offers = new JSONObject(data).getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (offer.optBoolean("thumbnail")) {
                images.add(thumbnailPath(offer));
            }
            JSONArray files = offer.optJSONArray("files");
            for (int f = 0; files != null && f < files.length(); f++) {
                images.add(filePath(files.getJSONObject(f)));
            }
        }
        png = read(OffersApiStandIn.class.getResourceAsStream("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The address to give Utils.API_URL. */
    public String apiUrl() {
        return url("/Apiv3/json");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, List<String>> params = parse((query == null ? "" : query) + "&" + body);
            if (path.equals("/Apiv3/json")) {
                JSONObject response = api(params);
                send(exchange, 200, "application/json",
                        new JSONObject().put("response", response).toString().getBytes(StandardCharsets.UTF_8));
            } else if (images.contains(path)) {
                send(exchange, 200, "image/png", png);
            } else if (path.equals("/aff_c") && offer(first(params, "offer_id")) != null) {
                exchange.getResponseHeaders().set("Location", url("/preview/" + first(params, "offer_id")));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/preview/") && offer(path.substring(9)) != null) {
                send(exchange, 200, "text/html",
                        offer(path.substring(9)).getString("name").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(Map<String, List<String>> params) throws JSONException {
        JSONObject response = new JSONObject().put("status", 1).put("errorMessage", JSONObject.NULL);
        String call = first(params, "Target") + "/" + first(params, "Method");
        switch (call) {
            case "Affiliate_Offer/findAll":
                return response.put("data", findOffers(params));
            case "Affiliate_OfferFile/findAll":
                return response.put("data", new JSONObject().put("data", findFiles(params)));
            case "Affiliate_OfferTargeting/getRuleTargetingForOffer":
                JSONObject offer = offer(first(params, "offer_id"));
                if (offer == null || offer.opt("rules") instanceof String) {
                    return response.put("status", -1).put("errorMessage",
                            offer == null ? "No offer " + first(params, "offer_id") : offer.getString("rules"));
                }
                return response.put("data", offer.optJSONArray("rules") == null ? new JSONArray() : offer.getJSONArray("rules"));
            case "Affiliate_Offer/getThumbnail":
                return response.put("data", thumbnails(params));
            default:
                return response.put("status", -1).put("errorMessage", "Unknown call " + call);
        }
    }

    /** Offers of the country that carry any of the asked categories; a page of them if limit is given. */
    private Object findOffers(Map<String, List<String>> params) throws JSONException {
        String country = first(params, "filters[Country.code]");
        List<String> categories = params.get("filters[OfferCategory.id][]");
        List<String> fields = params.get("fields[]");
        List<String> contain = params.get("contain[]");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (country != null && !list(offer, "countries").contains(country)) {
                continue;
            }
            if (categories != null && !containsAny(list(offer, "categories"), categories)) {
                continue;
            }
            found.add(offer);
        }
        int total = found.size();
        int limit = first(params, "limit") == null ? 0 : Integer.parseInt(first(params, "limit"));
        int page = first(params, "page") == null ? 1 : Integer.parseInt(first(params, "page"));
        if (limit > 0) {
            found = found.subList(Math.min(total, (page - 1) * limit), Math.min(total, page * limit));
        }
        JSONObject entries = new JSONObject();
        for (JSONObject offer : found) {
            JSONObject fieldsOut = new JSONObject();
            for (String field : new String[]{"id", "name", "description", "conversion_cap"}) {
                if (fields == null || fields.contains(field)) {
                    fieldsOut.put(field, offer.optString(field));
                }
            }
            JSONObject entry = new JSONObject().put("Offer", fieldsOut);
            if (contain != null && contain.contains("OfferCategory")) {
                JSONObject offerCategories = new JSONObject();
                for (String id : list(offer, "categories")) {
                    offerCategories.put(id, new JSONObject().put("id", id));
                }
                entry.put("OfferCategory", offerCategories);
            }
            entries.put(offer.getString("id"), entry);
        }
        if (limit == 0) {
            return emptyAsArray(entries);
        }
        return new JSONObject().put("page", page).put("count", total)
                .put("pageCount", (total + limit - 1) / limit).put("data", emptyAsArray(entries));
    }

    private Object findFiles(Map<String, List<String>> params) throws JSONException {
        JSONObject found = new JSONObject();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONArray files = offer.optJSONArray("files");
            for (int f = 0; files != null && f < files.length(); f++) {
                JSONObject file = files.getJSONObject(f);
                if (matches(params, "filters[offer_id]", offer.getString("id"))
                        && matches(params, "filters[type]", file.getString("type"))
                        && matches(params, "filters[width]", file.getString("width"))
                        && matches(params, "filters[height]", file.getString("height"))) {
                    found.put(file.getString("id"), new JSONObject().put("OfferFile",
                            new JSONObject().put("id", file.getString("id")).put("url", url(filePath(file)))));
                }
            }
        }
        return emptyAsArray(found);
    }

    private JSONArray thumbnails(Map<String, List<String>> params) throws JSONException {
        JSONArray found = new JSONArray();
        List<String> ids = params.get("ids[]");
        for (int i = 0; ids != null && i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (ids.contains(offer.getString("id")) && offer.optBoolean("thumbnail")) {
                String url = url(thumbnailPath(offer));
                found.put(new JSONObject().put("Thumbnail", new JSONObject().put(offer.getString("id"),
                        new JSONObject().put("url", url).put("thumbnail", url))));
            }
        }
        return found;
    }

    private JSONObject offer(String id) throws JSONException {
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("id").equals(id)) {
                return offers.getJSONObject(i);
            }
        }
        return null;
    }

    private static String thumbnailPath(JSONObject offer) throws JSONException {
        return "/img/thumb-" + offer.getString("id") + ".png";
    }

    private static String filePath(JSONObject file) throws JSONException {
        return "/img/file-" + file.getString("id") + ".png";
    }

    /** An empty set is written as an empty list. */
    private static Object emptyAsArray(JSONObject object) {
        return object.length() == 0 ? new JSONArray() : object;
    }

    private static boolean matches(Map<String, List<String>> params, String filter, String value) {
        return first(params, filter) == null || first(params, filter).equals(value);
    }

    private static boolean containsAny(List<String> values, List<String> wanted) {
        for (String value : wanted) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> list(JSONObject offer, String key) throws JSONException {
        List<String> values = new ArrayList<>();
        JSONArray array = offer.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
