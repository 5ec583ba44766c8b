/*
 * Stand-in for the remote command server that the gateway is installed against (a server that
 * commands other machines; it is not rebuilt here). It serves, on loopback only, the HTTPS
 * requestTypes the gateway sends and the WSS /wsconnect socket, from a tasks file, and prints what
 * the gateway reports, one line per event.
 */
package standin.commandserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in command server: HTTPS (JDK HttpsServer) and WSS (Java-WebSocket) on 127.0.0.1.
 * Usage: {@code StandInCommandServer <tasks file> [httpsPort=9443] [wssPort=9444]}; every line
 * typed on standard input is sent to the open gateway sockets as it is.
 */
public class StandInCommandServer {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** Task id to task (meta keys plus agTaskJson), in file order. */
    private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
    private final Set<Long> finishedTasks = new HashSet<>();
    private final Map<Long, Set<String>> finishedSubJobs = new HashMap<>();
    private final Set<String> issuedTokens = new HashSet<>();
    private String oneTimeToken;

    private HttpsServer httpsServer;
    private SocketServer socketServer;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInCommandServer <tasks file> [httpsPort=9443] [wssPort=9444]");
            System.exit(2);
        }
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 9443;
        int wssPort = args.length > 2 ? Integer.parseInt(args[2]) : 9444;
        StandInCommandServer server = start(Path.of(args[0]), httpsPort, wssPort);
        System.err.println("stand-in command server: https://localhost:" + server.httpsPort() + "/appgateway  wss://localhost:" + server.wssPort() + "/wsconnect");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            server.send(line);
        }
    }

    /** Reads the tasks file and starts both servers (a port of 0 takes any free port). */
    public static StandInCommandServer start(Path tasksFile, int httpsPort, int wssPort) throws Exception {
        StandInCommandServer server = new StandInCommandServer();
        JSONObject file = new JSONObject(Files.readString(tasksFile, StandardCharsets.UTF_8));
        server.oneTimeToken = file.getString("oneTimeToken");
        JSONArray taskArray = file.getJSONArray("tasks");
        for (int i = 0; i < taskArray.length(); i++) {
            JSONObject task = taskArray.getJSONObject(i);
            server.tasks.put(task.getLong("taskId"), task);
        }

        SSLContext sslContext = sslContext();
        server.httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        server.httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.httpsServer.createContext("/", server::handleHttp);
        server.httpsServer.start();

        server.socketServer = server.new SocketServer(wssPort);
        server.socketServer.setReuseAddr(true);
        server.socketServer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        server.socketServer.start();
        server.socketServer.started.await();
        if (server.socketServer.startError != null) {
            server.httpsServer.stop(0);
            throw server.socketServer.startError;
        }
        return server;
    }

    public int httpsPort() {
        return httpsServer.getAddress().getPort();
    }

    public int wssPort() {
        return socketServer.getPort();
    }

    /** Every line printed, in order. */
    public BlockingQueue<String> lines() {
        return lines;
    }

    /** Sends the text, as it is, to every open gateway socket. */
    public void send(String text) {
        socketServer.broadcast(text);
    }

    public void stop() throws InterruptedException {
        httpsServer.stop(0);
        socketServer.stop(1000);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInCommandServer.class.getResourceAsStream("/standin-keystore.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void print(String line) {
        System.out.println(line);
        lines.offer(line);
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- HTTPS

    private void handleHttp(HttpExchange exchange) throws IOException {
        JSONObject envelope;
        try {
            Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            envelope = answer(params.getOrDefault("requestType", ""), params, exchange, new String(body, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            envelope = new JSONObject().put("RESPONSE-STATUS", false).put("message", String.valueOf(exception));
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject answer(String requestType, Map<String, String> params, HttpExchange exchange, String body) {
        switch (requestType) {
            case "getAuthToken":
                if (oneTimeToken == null || !oneTimeToken.equals(params.get("encapiKey"))) {
                    return refuseToken("the one-time token is wrong or already used");
                }
                oneTimeToken = null;
                print("TOKEN issued");
                return ok(new JSONObject().put("workStatus", true).put("authenticationToken", newToken()));
            case "rotateAuthToken":
                if (!issuedTokens.remove(String.valueOf(exchange.getRequestHeaders().getFirst("appgateway-secret")))) {
                    return refuseToken("the auth token is not one this server issued");
                }
                print("TOKEN rotated");
                return ok(new JSONObject().put("workStatus", true).put("authenticationToken", newToken()));
            case "webSocketConfig":
                if (!issuedTokens.contains(params.get("encapiKey"))) {
                    return failure("the auth token is not one this server issued");
                }
                return ok(new JSONObject().put("Url", "localhost:" + wssPort()));
            case "fetchTaskDataJson":
                JSONObject task = tasks.get(Long.valueOf(params.getOrDefault("taskId", "-1")));
                if (task == null) {
                    return failure("no task " + params.get("taskId"));
                }
                return ok(new JSONObject().put("taskTypeName", task.getString("taskTypeName")).put("agTaskJson", task.getJSONObject("agTaskJson")));
            case "getAllJobs":
                JSONArray taskData = new JSONArray();
                tasks.values().forEach(each -> taskData.put(new JSONObject().put("taskId", each.getLong("taskId")).put("taskTypeName", each.getString("taskTypeName"))));
                return ok(new JSONObject().put("taskData", taskData));
            case "workResultUpdate":
                JSONObject post = new JSONObject(body);
                if (post.optBoolean("IsScheduleTasks")) {
                    JSONArray items = post.getJSONArray("postResultJson");
                    for (int i = 0; i < items.length(); i++) {
                        recordResult("BATCH-RESULT", items.getJSONObject(i).getJSONObject("payload"));
                    }
                } else {
                    recordResult("RESULT", post.getJSONObject("payload"));
                }
                return ok(new JSONObject().put("workStatus", true));
            default:
                return failure("unknown requestType " + requestType);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        issuedTokens.add(token);
        return token;
    }

    private JSONObject refuseToken(String message) {
        print("TOKEN refused");
        return ok(new JSONObject().put("workStatus", false).put("message", message));
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject().put("RESPONSE-STATUS", true).put("RESPONSE-DATA", data);
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("RESPONSE-STATUS", false).put("message", message);
    }

    /**
     * Prints the result and marks its task finished when the result is final: a whole-task result,
     * the last subtask's, or the last missing sub job of a MANY_TO_MANY task.
     */
    private void recordResult(String kind, JSONObject payload) {
        print(kind + " " + payload);
        long taskId = payload.optLong("taskId");
        JSONObject task = tasks.get(taskId);
        if (payload.has("subJobId") && task != null && "MANY_TO_MANY".equals(task.optString("jobStyle"))) {
            Set<String> done = finishedSubJobs.computeIfAbsent(taskId, id -> new HashSet<>());
            done.add(payload.getString("subJobId"));
            JSONArray subJobIds = task.optJSONArray("subJobIds", new JSONArray());
            if (subJobIds.toList().stream().allMatch(id -> done.contains(String.valueOf(id)))) {
                finishedTasks.add(taskId);
            }
        } else if (payload.optBoolean("isLastSubTask") || (!payload.has("subTaskId") && !payload.has("subJobId"))) {
            finishedTasks.add(taskId);
        }
    }

    /** The meta (task without agTaskJson) of every task that has no final result yet. */
    private synchronized JSONArray pendingTaskMeta() {
        JSONArray metaList = new JSONArray();
        tasks.forEach((taskId, task) -> {
            if (!finishedTasks.contains(taskId)) {
                JSONObject meta = new JSONObject(task.toString());
                meta.remove("agTaskJson");
                metaList.put(meta);
            }
        });
        return metaList;
    }

    private synchronized boolean isIssued(String token) {
        return issuedTokens.contains(token);
    }

    // ---------------------------------------------------------------- WSS

    /**
     * Handles one incoming text frame: {"msg": Base64 of a SocketTransportObject}, or {"msg": text}
     * (printed decoded when it is Base64 of UTF-8 text, else as it came).
     */
    private void handleSocketText(WebSocket conn, String frame) {
        String text = frame;
        try {
            text = new JSONObject(frame).get("msg").toString();
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(text))).toString();
            JSONObject transport = new JSONObject(text);
            String category = transport.getString("category");
            String type = transport.getString("type");
            if ("TASK".equals(category)) {
                print("STATUS " + type + " " + transport.optJSONObject("data"));
                return;
            }
            if ("SYSTEM".equals(category)) {
                print("SYSTEM " + type);
                if ("WORK_METADATA_ON_SERVER_START".equals(type) || "WORK_METADATA_ON_RECONNECT".equals(type)) {
                    sendAddWork(conn);
                }
                return;
            }
        } catch (JSONException | IllegalArgumentException | CharacterCodingException notATransportObject) {
            // not {"msg":..}, not Base64 of UTF-8 text, or not a transport object: printed as far as it got
        }
        print("MESSAGE " + text);
    }

    private void sendAddWork(WebSocket conn) {
        JSONArray metaList = pendingTaskMeta();
        if (metaList.isEmpty()) {
            return;
        }
        JSONObject transport = new JSONObject().put("category", "TASK").put("type", "ADD_WORK")
                .put("data", new JSONObject().put("taskMetaList", metaList.toString()));
        JSONObject message = new JSONObject().put("mtype", 650).put("msg", new JSONObject().put("data", transport));
        conn.send(new JSONArray().put(message).toString());
    }

    private class SocketServer extends WebSocketServer {

        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        SocketServer(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            String descriptor = request.getResourceDescriptor();
            int question = descriptor.indexOf('?');
            String path = question < 0 ? descriptor : descriptor.substring(0, question);
            String reason = null;
            if (!"/wsconnect".equals(path)) {
                reason = "path " + path;
            } else if (!isIssued(queryParams(question < 0 ? null : descriptor.substring(question + 1)).get("key"))) {
                reason = "key is not an issued auth token";
            }
            if (reason != null) {
                print("REFUSED " + reason);
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, reason);
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String descriptor = handshake.getResourceDescriptor();
            print("CONNECT " + handshake.getFieldValue("Host") + " " + descriptor.substring(descriptor.indexOf('?') + 1));
            conn.send("[{\"mtype\":0}]");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            print("DISCONNECT");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            handleSocketText(conn, message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            handleSocketText(conn, new String(bytes, StandardCharsets.UTF_8));
        }

        @Override
        public void onError(WebSocket conn, Exception exception) {
            System.err.println("stand-in command server socket error: " + exception);
            if (conn == null) {
                startError = exception;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
