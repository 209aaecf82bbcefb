/*
 * Stand-in for the KaaS backend the SDK's REST client talks to: an HTTPS server on 127.0.0.1 that
 * opens sessions from session request tokens, issues virtual keys signed with its own P-256 key,
 * revokes them, holds ECU messages, takes ECU commands, and answers server time and RTC sync.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {

    private static final String ACTIONS_ALLOWED = "LOCK,UNLOCK";
    private static final int NO_ACTION_LIMIT = 0;
    private static final long KEY_VALIDITY_SECONDS = 365L * 24 * 3600;

    private final Gson gson = new Gson();
    private final KeyPair signingKeys = ecKeyPair();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    /** Sessions by the Authorization header their API key and secret key make. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Message> ecuMessages = new ArrayList<>();
    private final List<String[]> ecuCommands = new ArrayList<>();
    private final List<String> revokedKeyIds = new ArrayList<>();
    private final List<String> pushProviderTokens = new ArrayList<>();
    private long lastId;
    private int requestCount;
    private volatile int failStatus;
    private volatile boolean dropConnections;
    private HttpsServer server;

    /**
     * Starts serving on an ephemeral port with a fresh self-signed certificate, which this JVM then
     * trusts (see {@link LoopbackTrust}).
     */
    public BackendServer start() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LoopbackTrust.serverContext()));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void registerVehicle(String sharedDeviceId, String bluetoothName, String moduleType,
                                             String publicKeyBase64, Integer slotId) {
        vehicles.put(sharedDeviceId, new Vehicle(sharedDeviceId, bluetoothName, moduleType, publicKeyBase64, slotId));
    }

    /**
     * Opens a session for a session request token ("1$" + Base64 JSON) and returns its response
     * token: the base URL without scheme, new API and secret keys, and the public key that signs
     * the virtual keys.
     */
    public synchronized String responseToken(String requestToken) {
        String[] parts = requestToken.split("\\$", 2);
        if (!"1".equals(parts[0])) {
            throw new IllegalArgumentException("Unknown session request token version " + parts[0]);
        }
        JsonObject request = gson.fromJson(new String(Base64.getMimeDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
        Session session = new Session();
        session.clientKeyOnline.add(true);
        JsonElement offline = request.get("offlinePublicKey");
        if (offline != null && !offline.getAsString().isEmpty()) {
            session.clientKeyOnline.add(false);
        }
        String apiKey = UUID.randomUUID().toString();
        String secretKey = UUID.randomUUID().toString();
        sessions.put("Basic " + base64((apiKey + ":" + secretKey).getBytes(StandardCharsets.UTF_8)), session);
        JsonObject clearText = new JsonObject();
        clearText.addProperty("url", baseUrl().substring("https://".length()));
        clearText.addProperty("apiKey", apiKey);
        clearText.addProperty("secretKey", secretKey);
        JsonObject response = new JsonObject();
        response.add("clearTextMessage", clearText);
        response.addProperty("backendPublicKey", base64(signingKeys.getPublic().getEncoded()));
        return "1$" + base64(gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds an ECU message for the vehicle: its next serial number (u32 big-endian) then payload.
     *
     * @return the message's id
     */
    public synchronized long addEcuMessage(String sharedDeviceId, byte[] payload) {
        Vehicle vehicle = vehicles.get(sharedDeviceId);
        byte[] bytes = ByteBuffer.allocate(4 + payload.length).putInt((int) ++vehicle.lastSerial).put(payload).array();
        ecuMessages.add(new Message(++lastId, sharedDeviceId, vehicle.lastSerial, bytes));
        return lastId;
    }

    public synchronized void removeEcuMessage(long id) {
        ecuMessages.removeIf(message -> message.id == id);
    }

    /** The ECU commands received for the vehicle, Base64 as sent, oldest first. */
    public synchronized List<String> receivedEcuCommands(String sharedDeviceId) {
        List<String> commands = new ArrayList<>();
        for (String[] command : ecuCommands) {
            if (command[0].equals(sharedDeviceId)) {
                commands.add(command[1]);
            }
        }
        return commands;
    }

    public synchronized List<String> revokedKeyIds() {
        return new ArrayList<>(revokedKeyIds);
    }

    public synchronized List<String> pushProviderTokens() {
        return new ArrayList<>(pushProviderTokens);
    }

    /** How many authenticated calls reached the server. */
    public synchronized int requestCount() {
        return requestCount;
    }

    /** Answers every call (but the reachability probe on "/") with this HTTP status; 0 to stop. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** Closes every call's connection (but the probe's) without an answer while on. */
    public void dropConnections(boolean drop) {
        dropConnections = drop;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.isEmpty()) {
                send(exchange, 204, null);
            } else if (!dropConnections) {
                synchronized (this) {
                    answer(exchange, path.split("/"));
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String[] path) throws IOException, GeneralSecurityException {
        Session session = sessions.get(exchange.getRequestHeaders().getFirst("Authorization"));
        if (session == null) {
            send(exchange, 401, null);
            return;
        }
        requestCount++;
        if (failStatus != 0) {
            send(exchange, failStatus, null);
            return;
        }
        String method = exchange.getRequestMethod();
        JsonObject body = method.equals("POST") || method.equals("PUT")
                ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class) : null;
        JsonObject response = new JsonObject();
        switch (method + " " + path[0]) {
            case "GET time":
                response.addProperty("timestamp", Instant.now().toString());
                break;
            case "GET virtual-keys":
                for (Vehicle vehicle : vehicles.values()) {
                    if (!session.keys.containsKey(vehicle.id)) {
                        issueKeys(session, vehicle);
                    }
                }
                JsonArray keys = new JsonArray();
                for (List<Key> vehicleKeys : session.keys.values()) {
                    for (Key key : vehicleKeys) {
                        if (!key.revoked) {
                            keys.add(keyJson(key));
                        }
                    }
                }
                response.add("virtualKeys", keys);
                break;
            case "POST virtual-keys":
                Vehicle vehicle = vehicles.get(body.get("sharedDeviceId").getAsString());
                if (vehicle == null) {
                    send(exchange, 404, null);
                    return;
                }
                response.add("virtualKey", keyJson(issueKeys(session, vehicle).get(0)));
                break;
            case "PUT integrators":
                Key updated = null;
                for (Key key : session.keys(body.get("id").getAsString())) {
                    key.actionsAllowed = body.get("clientDeviceActionsAllowed").getAsString();
                    key.serialNumber = ++lastId;
                    updated = key;
                }
                if (updated == null) {
                    send(exchange, 404, null);
                    return;
                }
                response.add("virtualKey", keyJson(updated));
                break;
            case "DELETE virtual-keys":
                List<Key> revoked = session.keys(path[1]);
                if (revoked.isEmpty()) {
                    send(exchange, 404, null);
                    return;
                }
                boolean active = false;
                for (Key key : revoked) {
                    active |= !key.revoked;
                    key.revoked = true;
                }
                revokedKeyIds.add(path[1]);
                response.addProperty("revoked", active);
                break;
            case "GET ecu-messages":
                List<String> ids = query(exchange).getOrDefault("sharedDeviceId", new ArrayList<>());
                JsonArray messages = new JsonArray();
                for (Message message : ecuMessages) {
                    if (ids.contains(message.sharedDeviceId)) {
                        messages.add(gson.toJsonTree(message));
                    }
                }
                response.add("ecuMessages", messages);
                break;
            case "POST ecu-commands":
                List<String[]> received = new ArrayList<>();
                for (JsonElement command : body.getAsJsonArray("ecuCommands")) {
                    String sharedDeviceId = command.getAsJsonObject().get("sharedDeviceId").getAsString();
                    String encodedCommand = command.getAsJsonObject().get("encodedCommand").getAsString();
                    if (!vehicles.containsKey(sharedDeviceId) || !isBase64(encodedCommand)) {
                        send(exchange, 400, null);
                        return;
                    }
                    received.add(new String[]{sharedDeviceId, encodedCommand});
                }
                ecuCommands.addAll(received);
                send(exchange, 204, null);
                return;
            case "PUT client-device":
                pushProviderTokens.add(body.get("pushProviderToken").getAsString());
                send(exchange, 204, null);
                return;
            case "GET rtc-sync":
                Map<String, List<String>> query = query(exchange);
                if (!vehicles.containsKey(path[1])) {
                    send(exchange, 404, null);
                    return;
                }
                response.addProperty("message", base64(ByteBuffer.allocate(9)
                        .putInt((int) Long.parseLong(query.get("rtcRequestId").get(0)))
                        .putInt((int) Instant.now().getEpochSecond())
                        .put((byte) Integer.parseInt(query.get("functionCode").get(0))).array()));
                break;
            case "GET middleware-public-key":
                response.addProperty("publicKey", base64(signingKeys.getPublic().getEncoded()));
                break;
            default:
                send(exchange, 404, null);
                return;
        }
        send(exchange, 200, response);
    }

    /** One key to the vehicle for each client key of the session. */
    private List<Key> issueKeys(Session session, Vehicle vehicle) {
        String id = UUID.randomUUID().toString();
        long start = Instant.now().getEpochSecond();
        List<Key> keys = session.keys.computeIfAbsent(vehicle.id, v -> new ArrayList<>());
        List<Key> issued = new ArrayList<>();
        for (boolean online : session.clientKeyOnline) {
            Key key = new Key(id, ++lastId, start, start + KEY_VALIDITY_SECONDS, vehicle, online);
            keys.add(key);
            issued.add(key);
        }
        return issued;
    }

    /** The key as JSON, signed in the byte layout GetVirtualKeys verifies. */
    private JsonObject keyJson(Key key) throws IOException, GeneralSecurityException {
        Vehicle vehicle = key.vehicle;
        int ecuMessageVersion = (int) (vehicle.lastSerial & 0xFF);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.write(key.id.getBytes(StandardCharsets.UTF_8));
        out.writeInt((int) key.serialNumber);
        out.writeInt((int) key.start);
        out.writeInt((int) key.end);
        if (vehicle.id != null) {
            out.write(vehicle.id.getBytes(StandardCharsets.UTF_8));
        }
        out.write(vehicle.bluetoothName.getBytes(StandardCharsets.UTF_8));
        out.write(Base64.getMimeDecoder().decode(vehicle.publicKey));
        out.writeByte(ecuMessageVersion);
        out.writeByte(key.online ? 1 : 0);
        out.write(key.actionsAllowed.getBytes(StandardCharsets.UTF_8));
        out.writeInt(key.numberOfActionsAllowed);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signingKeys.getPrivate());
        signature.update(data.toByteArray());

        JsonObject json = new JsonObject();
        json.addProperty("id", key.id);
        json.addProperty("serialNumber", key.serialNumber);
        json.addProperty("intervalStartDate", key.start);
        json.addProperty("intervalEndDate", key.end);
        json.addProperty("sharedDeviceId", vehicle.id);
        json.addProperty("bluetoothName", vehicle.bluetoothName);
        json.addProperty("sharedDevicePublicKey", vehicle.publicKey);
        json.addProperty("sharedDeviceModuleType", vehicle.moduleType);
        json.addProperty("slotId", vehicle.slotId);
        json.addProperty("ecuMessageVersion", ecuMessageVersion);
        json.addProperty("flagClientDevicePublicKeyOnline", key.online);
        json.addProperty("clientDeviceActionsAllowed", key.actionsAllowed);
        json.addProperty("clientDeviceNumberOfActionsAllowed", key.numberOfActionsAllowed);
        json.addProperty("signatureMiddleware", base64(signature.sign()));
        return json;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.computeIfAbsent(nameValue[0], n -> new ArrayList<>())
                    .add(URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static boolean isBase64(String text) {
        try {
            return Base64.getDecoder().decode(text).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Vehicle {
        final String id;
        final String bluetoothName;
        final String moduleType;
        final String publicKey;
        final Integer slotId;
        long lastSerial;

        Vehicle(String id, String bluetoothName, String moduleType, String publicKey, Integer slotId) {
            this.id = id;
            this.bluetoothName = bluetoothName;
            this.moduleType = moduleType;
            this.publicKey = publicKey;
            this.slotId = slotId;
        }
    }

    private static final class Session {
        /** The session's client keys: online always, offline when the request gave one. */
        final List<Boolean> clientKeyOnline = new ArrayList<>();
        /** Keys issued, by shared device id. */
        final Map<String, List<Key>> keys = new LinkedHashMap<>();

        List<Key> keys(String id) {
            List<Key> found = new ArrayList<>();
            for (List<Key> vehicleKeys : keys.values()) {
                for (Key key : vehicleKeys) {
                    if (key.id.equals(id)) {
                        found.add(key);
                    }
                }
            }
            return found;
        }
    }

    private static final class Key {
        final String id;
        long serialNumber;
        final long start;
        final long end;
        final Vehicle vehicle;
        final boolean online;
        String actionsAllowed = ACTIONS_ALLOWED;
        final int numberOfActionsAllowed = NO_ACTION_LIMIT;
        boolean revoked;

        Key(String id, long serialNumber, long start, long end, Vehicle vehicle, boolean online) {
            this.id = id;
            this.serialNumber = serialNumber;
            this.start = start;
            this.end = end;
            this.vehicle = vehicle;
            this.online = online;
        }
    }

    /** An ECU message as it travels (Gson fields). */
    private static final class Message {
        final long id;
        final String sharedDeviceId;
        final long serialNumber;
        final String encodedMessage;

        Message(long id, String sharedDeviceId, long serialNumber, byte[] bytes) {
            this.id = id;
            this.sharedDeviceId = sharedDeviceId;
            this.serialNumber = serialNumber;
            this.encodedMessage = base64(bytes);
        }
    }
}
