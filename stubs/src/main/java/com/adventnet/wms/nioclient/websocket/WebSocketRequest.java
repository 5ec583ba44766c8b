// Stand-in for the outside NIO client's WebSocket request (com.adventnet.wms.nioclient.websocket), over java.net.http.WebSocket.
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.rtsp.NIONetDataProcessor;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One WebSocket connection to {@code <host>:<port>/<requestURI>?<params>}, host given as
 * "wss://name". Listener callbacks run in order on the EventDispatcher pool, so they may write.
 * java.net.http keeps the handshake's response headers to itself, so every wrapper's are empty.
 */
public class WebSocketRequest {

    private static final Logger LOGGER = Logger.getLogger(WebSocketRequest.class.getName());

    private final String host;
    private final int port;
    private final HttpRequestEventListener listener;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String requestURI = "";
    private int pingIntervalSeconds;
    private boolean pingEnabled;
    private int queueLimit = Integer.MAX_VALUE;

    private volatile WebSocket webSocket;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /** Messages handed to the dispatcher and not yet through onResponse. */
    private final AtomicInteger pending = new AtomicInteger();
    private final Object dispatchLock = new Object();
    private CompletableFuture<Void> callbacks = CompletableFuture.completedFuture(null);
    private volatile ScheduledFuture<?> pinger;

    public WebSocketRequest(String host, int port, HttpRequestEventListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void addParam(String name, String value) throws IOException {
        if (value != null) {
            params.put(name, value);
        }
    }

    public void addHeader(String name, String value) throws IOException {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setPingInterval(int seconds) {
        this.pingIntervalSeconds = seconds;
    }

    public void invokePingFrame(boolean enabled) {
        this.pingEnabled = enabled;
    }

    /** At most this many received messages wait for onResponse before reading pauses. */
    public void setResponseChunkQueueLimit(int limit) {
        this.queueLimit = Math.max(1, limit);
    }

    /**
     * Connects and returns once the WebSocket handshake is done; throws IOException (after
     * onConnectError) when it fails.
     */
    public void connect() throws IOException {
        try {
            URI uri = URI.create(host + ":" + port + "/" + requestURI + query());
            if (!SSLManager.isAllowedDomain(uri.getHost())) {
                throw new IOException("Host is not a valid domain: " + uri.getHost());
            }
            HttpClient client = HttpClient.newBuilder()
                    .sslContext(SSLManager.getSSLContext())
                    .sslParameters(SSLManager.sslParameters(uri.getHost()))
                    .executor(NIONetDataProcessor.pool())
                    .build();
            WebSocket.Builder builder = client.newWebSocketBuilder();
            headers.forEach(builder::header);
            builder.buildAsync(uri, new Receiver()).join();
        } catch (Exception exception) {
            closed.set(true);
            dispatch(l -> l.onConnectError(wrapper(null)));
            Throwable cause = exception instanceof CompletionException ? exception.getCause() : exception;
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    public boolean isConnectionOpen() {
        return webSocket != null && !closed.get();
    }

    /** Starts the closing handshake; a peer that does not answer within 5 seconds is cut off. */
    public void close() {
        WebSocket socket = webSocket;
        if (socket != null) {
            disconnected(WebSocket.NORMAL_CLOSURE);
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            NetworkEventProcessor.scheduler().schedule(socket::abort, 5, TimeUnit.SECONDS);
        }
    }

    /** Sends a text frame; waits until it is written. */
    public synchronized void write(String text) throws IOException, NIOException {
        send(openSocket().sendText(text, true));
    }

    /** Sends a binary frame; waits until it is written. */
    public synchronized void write(byte[] bytes) throws IOException, NIOException {
        send(openSocket().sendBinary(ByteBuffer.wrap(bytes), true));
    }

    private WebSocket openSocket() throws NIOException {
        if (!isConnectionOpen()) {
            throw new NIOException("WebSocket is not open: " + host + ":" + port);
        }
        return webSocket;
    }

    private static void send(CompletableFuture<WebSocket> sending) throws IOException, NIOException {
        try {
            sending.join();
        } catch (Exception exception) {
            Throwable cause = exception instanceof CompletionException ? exception.getCause() : exception;
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new NIOException(cause);
        }
    }

    private String query() {
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        params.forEach((name, value) -> query.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return query.toString();
    }

    private void ping() {
        WebSocket socket = webSocket;
        if (isConnectionOpen()) {
            socket.sendPing(ByteBuffer.wrap(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)))
                    .thenRun(() -> dispatch(l -> l.onPingSent(wrapper(null))));
        }
    }

    private void disconnected(int code) {
        if (closed.compareAndSet(false, true)) {
            if (pinger != null) {
                pinger.cancel(false);
            }
            dispatch(l -> l.onDisconnect(wrapper(null), code));
        }
    }

    private HttpRequestWrapper wrapper(String text) {
        return new HttpRequestWrapper(host, text, Map.of());
    }

    /**
     * Runs the callback on the EventDispatcher pool after the ones before it. Its own lock, not
     * the writers', so a blocked write never stops the reading thread.
     */
    private void dispatch(Consumer<HttpRequestEventListener> callback) {
        synchronized (dispatchLock) {
            callbacks = callbacks.handleAsync((ignored, error) -> {
                try {
                    callback.accept(listener);
                } catch (RuntimeException exception) {
                    LOGGER.log(Level.WARNING, "Listener callback failed", exception);
                }
                return null;
            }, EventDispatcher.pool());
        }
    }

    /** Receives from java.net.http; asks for the next message only while the queue has room. */
    private final class Receiver implements WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();

        /** Runs before any message arrives, so onConnect comes first and writes work at once. */
        @Override
        public void onOpen(WebSocket socket) {
            webSocket = socket;
            dispatch(l -> l.onConnect(wrapper(null)));
            dispatch(l -> l.onWSUpgrade(wrapper(null)));
            if (pingEnabled && pingIntervalSeconds > 0) {
                pinger = NetworkEventProcessor.scheduler().scheduleAtFixedRate(WebSocketRequest.this::ping,
                        pingIntervalSeconds, pingIntervalSeconds, TimeUnit.SECONDS);
            }
            socket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            text.append(data);
            if (!last) {
                socket.request(1);
                return null;
            }
            String message = text.toString();
            text.setLength(0);
            int queued = pending.incrementAndGet();
            dispatch(l -> {
                try {
                    l.onResponse(wrapper(message));
                } finally {
                    if (pending.getAndDecrement() == queueLimit) {
                        socket.request(1);
                    }
                }
            });
            if (queued < queueLimit) {
                socket.request(1);
            }
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket socket, ByteBuffer message) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            dispatch(l -> l.onPongReceived(wrapper(null), bytes));
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            disconnected(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            LOGGER.log(Level.FINE, "WebSocket error", error);
            disconnected(1006);
        }
    }
}
