/*
 * Stand-in for the SDK's HTTP API server, which cannot be had here: a small working replacement
 * on com.sun.net.httpserver, for running the SDK against this machine. It keeps the instances that
 * register, their events, push statuses and properties, and answers in-app, banner and send_push
 * requests from the push messages of a JSON file given at start.
 *
 * Run: java -cp gson.jar ApiServer.java PORT MESSAGES_JSON [IMAGES_DIR]
 * MESSAGES_JSON: {"config": {instance config}, "messages": [push payloads]}.
 * Also: GET /images/NAME serves IMAGES_DIR/NAME, GET /callback/... is recorded,
 * GET /stub/received shows all that was received.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class ApiServer {
    private static final Pattern INSTANCE_PATH = Pattern.compile("/api/instance/([^/]+)(?:/([a-z_]+))?/?");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final JsonObject config;
    private final JsonArray messages;
    private final Path imagesDir;
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final List<String> callbacks = new ArrayList<>();
    private final List<JsonObject> sentPushes = new ArrayList<>();

    static final class Instance {
        final Map<String, String> properties = new TreeMap<>();
        final JsonArray events = new JsonArray();
        final JsonArray pushStatuses = new JsonArray();
    }

    ApiServer(JsonObject data, Path imagesDir) {
        this.config = data.has("config") ? data.getAsJsonObject("config") : new JsonObject();
        this.messages = data.has("messages") ? data.getAsJsonArray("messages") : new JsonArray();
        this.imagesDir = imagesDir;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Paths.get(args[1]);
        Path images = args.length > 2 ? Paths.get(args[2]) : file.toAbsolutePath().getParent().resolve("images");
        JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        ApiServer api = new ApiServer(data, images);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/ with " + api.messages.size() + " messages");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readBody(exchange.getRequestBody());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));

        if (path.startsWith("/images/")) {
            Path image = imagesDir.resolve(path.substring("/images/".length())).normalize();
            if (!image.startsWith(imagesDir) || !Files.isRegularFile(image)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "image/png", Files.readAllBytes(image));
            return;
        }
        if (path.startsWith("/callback/")) {
            callbacks.add(exchange.getRequestURI().toString());
            send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/stub/received")) {
            JsonObject received = new JsonObject();
            received.add("instances", GSON.toJsonTree(instances));
            received.add("sent_pushes", GSON.toJsonTree(sentPushes));
            received.add("callbacks", GSON.toJsonTree(callbacks));
            sendJson(exchange, received);
            return;
        }
        if (path.equals("/api/send_push")) {
            sendJson(exchange, sendPush(query));
            return;
        }
        Matcher matcher = INSTANCE_PATH.matcher(path);
        if (!matcher.matches()) {
            send(exchange, 404, "text/plain", "unknown method".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = matcher.group(1);
        String method = matcher.group(2);
        JsonObject json = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        Instance instance = instances.get(id);
        if (method == null && "PUT".equals(exchange.getRequestMethod())) {
            sendJson(exchange, register(id, json, exchange.getRemoteAddress().getAddress().getHostAddress()));
        } else if (instance == null) {
            sendJson(exchange, error("UNDEFINED_APPLICATION"));
        } else if (method == null && query.containsKey("properties")) {
            Map<String, String> values = new TreeMap<>();
            for (String name : query.get("properties").split(",")) {
                if (instance.properties.containsKey(name)) {
                    values.put(name, instance.properties.get(name));
                }
            }
            send(exchange, 200, "text/plain", GSON.toJson(values).getBytes(StandardCharsets.UTF_8));
        } else if ("events".equals(method)) {
            storeEvents(instance, json);
            sendJson(exchange, ok());
        } else if ("pushstatus".equals(method)) {
            instance.pushStatuses.add(json);
            sendJson(exchange, ok());
        } else if ("inapp".equals(method) || "banner".equals(method)) {
            String apiPath = path.substring(1);
            if (!signatureMatches(apiPath, query, instance.properties.get("instance_secret"))) {
                sendJson(exchange, error("INCORRECT_SIGNATURE"));
                return;
            }
            String type = "inapp".equals(method) ? "inapp" : "banner";
            JsonObject answer = ok();
            answer.add(type + "_messages", messagesFor(id, type, json.getAsJsonArray("current_" + type + "s")));
            sendJson(exchange, answer);
        } else {
            sendJson(exchange, error("REQUEST_ERROR"));
        }
    }

    /** Keeps the instance's fields as its properties, each with the time it last changed. */
    private JsonObject register(String id, JsonObject json, String address) {
        long now = System.currentTimeMillis();
        Instance instance = instances.computeIfAbsent(id, key -> new Instance());
        instance.properties.putIfAbsent("first_active_time", String.valueOf(now));
        instance.properties.put("last_active_time", String.valueOf(now));
        instance.properties.put("last_user_ip", address);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            JsonElement value = field.getValue();
            String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            if (field.getKey().equals("instance_secret") && text.isEmpty()) {
                continue;
            }
            if (!text.equals(instance.properties.put(field.getKey(), text))) {
                instance.properties.put(field.getKey() + "_last_update_time", String.valueOf(now));
            }
        }
        JsonObject answer = ok();
        answer.add("config", config);
        return answer;
    }

    /** Keeps every uploaded event; a property event also sets the instance's property. */
    private void storeEvents(Instance instance, JsonObject json) {
        JsonArray groups = json.has("groups") ? json.getAsJsonArray("groups") : new JsonArray();
        for (JsonElement group : groups) {
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("events")) {
                JsonObject event = element.getAsJsonObject();
                instance.events.add(event);
                if (event.has("storage") && "property".equals(event.get("storage").getAsString()) && event.has("value")) {
                    instance.properties.put(event.get("name").getAsString(), event.get("value").getAsString());
                }
            }
        }
    }

    /** The held messages of a type for an instance, less those the device has at the same timestamp. */
    private JsonArray messagesFor(String instanceId, String type, JsonArray current) {
        Map<String, Long> held = new HashMap<>();
        if (current != null) {
            for (JsonElement item : current) {
                JsonObject timestamp = item.getAsJsonObject();
                held.put(timestamp.get("id").getAsString(), timestamp.has("ts") ? timestamp.get("ts").getAsLong() : null);
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            if (!type.equals(message.get("type").getAsString()) || !forInstance(message, instanceId)) {
                continue;
            }
            JsonObject body = message.getAsJsonObject(type);
            Long timestamp = body != null && body.has("timestamp") ? body.get("timestamp").getAsLong() : null;
            String id = messageId(message);
            if (held.containsKey(id) && java.util.Objects.equals(held.get(id), timestamp)) {
                continue;
            }
            result.add(message);
        }
        return result;
    }

    private JsonObject sendPush(Map<String, String> query) {
        Instance instance = instances.get(query.get("instance_id"));
        if (instance == null) {
            return sendPushError("UNDEFINED_INSTANCE_ID");
        }
        if (instance.properties.get("push_token") == null || instance.properties.get("push_token").isEmpty()) {
            return sendPushError("NO_PUSH_TOKEN");
        }
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            if (query.get("message_id") != null && query.get("message_id").equals(messageId(message))) {
                JsonObject push = new JsonObject();
                push.addProperty("instance_id", query.get("instance_id"));
                push.addProperty("push_token", instance.properties.get("push_token"));
                push.add("message", message);
                sentPushes.add(push);
                return ok();
            }
        }
        return sendPushError("UNDEFINED_MESSAGE_ID");
    }

    private static boolean forInstance(JsonObject message, String instanceId) {
        return !message.has("instance_id") || instanceId.equals(message.get("instance_id").getAsString());
    }

    private static String messageId(JsonObject message) {
        JsonObject metadata = message.has("metadata") ? message.getAsJsonObject("metadata") : new JsonObject();
        if (metadata.has("message_id") && !metadata.get("message_id").getAsString().isEmpty()) {
            return metadata.get("message_id").getAsString();
        }
        return metadata.has("push_id") ? metadata.get("push_id").getAsString() : metadata.toString();
    }

    /** md5("/" + api path + sorted(key + urlencoded value) + hex(secret)), as the SDK signs. */
    private static boolean signatureMatches(String apiPath, Map<String, String> query, String secret) throws Exception {
        if (secret == null || !query.containsKey("signature")) {
            return false;
        }
        TreeSet<String> items = new TreeSet<>();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().equals("signature")) {
                items.add(entry.getKey() + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
            }
        }
        String signed = "/" + apiPath + String.join("", items) + hex(secret.getBytes(StandardCharsets.UTF_8));
        String expected = hex(MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(query.get("signature"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("server_time", System.currentTimeMillis());
        return answer;
    }

    private static JsonObject error(String detailStatus) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ERROR");
        answer.addProperty("detail_status", detailStatus);
        answer.addProperty("server_time", System.currentTimeMillis());
        return answer;
    }

    /** send_push errors nest status and detail status, as the debug screen's error response reads them. */
    private static JsonObject sendPushError(String detailStatus) {
        JsonObject answer = new JsonObject();
        answer.add("status", error(detailStatus));
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Bodies come gzipped or plain; gzip is told by its magic bytes. */
    private static byte[] readBody(InputStream in) throws IOException {
        byte[] raw = in.readAllBytes();
        if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            return new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        return raw;
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
