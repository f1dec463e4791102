package com.torsania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the ad backend that the Parse SDK talks to, listening on loopback at the app's
 * Parse server URL. It loads AdItem objects from a data file (stubs/ads.json: active, startDate,
 * endDate and an image file beside it), keeps the objects the app saves (Exposure) in memory,
 * answers finds by their where clause ($lte, $gte, $lt, $gt, $ne and equality, dates and
 * pointers included), applies Increment, and serves the image files.
 */
public final class AdBackendStub {
    private static AdBackendStub running;

    private final String serverUrl;
    private File dir;
    private final List<JSONObject> objects = new ArrayList<>();
    private int nextId = 1;

    private AdBackendStub(String serverUrl) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    /**
     * Starts the stand-in at serverUrl once per JVM, then (and on every later call) holds just the
     * AdItems of adsFile and no saved objects.
     */
    public static synchronized AdBackendStub start(String serverUrl, File adsFile) throws Exception {
        if (running == null) {
            AdBackendStub stub = new AdBackendStub(serverUrl);
            URI uri = URI.create(stub.serverUrl);
            HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.createContext(uri.getPath(), stub::handle);
            server.start();
            running = stub;
        }
        running.load(adsFile);
        return running;
    }

    private synchronized void load(File adsFile) throws Exception {
        dir = adsFile.getParentFile();
        objects.clear();
        JSONArray ads = new JSONArray(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            ad.put("className", "AdItem");
            ad.put("startDate", date(ad.getString("startDate")));
            ad.put("endDate", date(ad.getString("endDate")));
            String image = ad.getString("image");
            ad.put("image", new JSONObject().put("__type", "File").put("name", image)
                    .put("url", serverUrl + "files/" + image));
            ad.put("createdAt", now());
            ad.put("updatedAt", now());
            objects.add(ad);
        }
    }

    /** The saved objects of a class, as the app stored them. */
    public synchronized List<JSONObject> find(String className) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : objects) {
            if (className.equals(o.optString("className"))) {
                found.add(o);
            }
        }
        return found;
    }

    private static JSONObject date(String iso) throws Exception {
        return new JSONObject().put("__type", "Date").put("iso", iso);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] response;
        try {
            String[] path = exchange.getRequestURI().getPath()
                    .substring(URI.create(serverUrl).getPath().length()).split("/");
            if (path[0].equals("files")) {
                response = Files.readAllBytes(new File(dir, path[1]).toPath());
            } else if (path[0].equals("classes")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                JSONObject answer;
                if (path.length > 2) {
                    answer = update(path[1], path[2], json);
                } else if ("GET".equals(json.optString("_method"))) {
                    answer = query(path[1], json);
                } else {
                    answer = create(path[1], json);
                    status = 201;
                }
                response = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                response = "{\"code\":404,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            response = ("{\"code\":141,\"error\":" + JSONObject.quote(e.toString()) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private synchronized JSONObject query(String className, JSONObject request) throws Exception {
        JSONObject where = new JSONObject(request.optString("where", "{}"));
        int limit = request.has("limit") ? Integer.parseInt(request.getString("limit")) : Integer.MAX_VALUE;
        JSONArray results = new JSONArray();
        for (JSONObject o : find(className)) {
            if (results.length() < limit && matches(o, where)) {
                results.put(o);
            }
        }
        return new JSONObject().put("results", results);
    }

    private synchronized JSONObject create(String className, JSONObject fields) throws Exception {
        JSONObject o = new JSONObject(fields.toString());
        o.put("className", className);
        o.put("objectId", className + (nextId++));
        o.put("createdAt", now());
        o.put("updatedAt", o.getString("createdAt"));
        objects.add(o);
        return new JSONObject().put("objectId", o.getString("objectId")).put("createdAt", o.getString("createdAt"));
    }

    private synchronized JSONObject update(String className, String objectId, JSONObject fields) throws Exception {
        for (JSONObject o : find(className)) {
            if (objectId.equals(o.optString("objectId"))) {
                JSONObject answer = new JSONObject();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject op = fields.optJSONObject(key);
                    if (op != null && "Increment".equals(op.optString("__op"))) {
                        o.put(key, o.optDouble(key, 0) + op.getDouble("amount"));
                        answer.put(key, o.get(key));
                    } else {
                        o.put(key, fields.get(key));
                    }
                }
                o.put("updatedAt", now());
                return answer.put("updatedAt", o.getString("updatedAt"));
            }
        }
        throw new IllegalArgumentException("No " + className + " " + objectId);
    }

    private static boolean matches(JSONObject o, JSONObject where) throws Exception {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = o.opt(key);
            JSONObject condition = where.optJSONObject(key);
            if (condition != null && condition.keys().hasNext() && condition.keys().next().startsWith("$")) {
                for (Iterator<String> ops = condition.keys(); ops.hasNext(); ) {
                    String op = ops.next();
                    if (value == null) {
                        return false;
                    }
                    int cmp = compare(value, condition.get(op));
                    boolean ok = op.equals("$lte") ? cmp <= 0 : op.equals("$gte") ? cmp >= 0
                            : op.equals("$lt") ? cmp < 0 : op.equals("$gt") ? cmp > 0
                            : op.equals("$ne") && cmp != 0;
                    if (!ok) {
                        return false;
                    }
                }
            } else if (value == null || compare(value, where.get(key)) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Orders dates by their ISO text, pointers by class and id, numbers by value. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return key(a).compareTo(key(b));
    }

    private static String key(Object value) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if ("Date".equals(o.optString("__type"))) {
                return o.optString("iso");
            }
            return o.optString("className") + "/" + o.optString("objectId");
        }
        return String.valueOf(value);
    }
}
