/*
 * Keeps one process-wide websocket connection to a remote server and sends JSON-wrapped messages
 * over it. Loading the class runs initialize, which resolves the target host and port through a
 * webSocketConfig HTTP request (falling back to the configured primary server), starts the NIO
 * thread pools and selector pool, and configures SSLManager; the state field stops these steps
 * from running a second time. connect then tries the resolved host and each secondary host in
 * turn, keeping the request it builds in the static wsRequest that every send and status method
 * reads. Socket events arrive through the nested listener, which passes responses to DMSServlet
 * and tries to reconnect when a submit fails on a closed socket.
 */
package com.calvodex.appgateway.server.components.connection.primary.wmsnioclient;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.rtsp.NIONetDataProcessor;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.server.resources.interfaces.socket.AgSocketClient;
import com.calvodex.appgateway.shared.constants.AppState;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.AppGatewayVersioningCheck;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Client to connect to the DMS server
 */
public class DMSSocketClient implements AgSocketClient {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(DMSSocketClient.class.getName());

    /**
     * Shared by all instances. connect returns early while this is set; the attempt that set it
     * clears it in its finally.
     */
    private static final AtomicBoolean INPROGRESS = new AtomicBoolean(false);
    /**
     * All connection state is static, so every instance shares one socket, one target host and one
     * initialization state; wsRequest is replaced on each connection attempt, and
     * dmsSecondaryDomain is set only by setDMSDomainFromResponse.
     */
    private static AppState state = AppState.NEW;
    private static WebSocketRequest wsRequest;
    private static String dmsPrimaryDomain;
    private static String dmsSecondaryDomain;
    private static int dmsPrimaryPort;

    /**
     * Static fields are initialized in textual order, so these two are already read from
     * configuration when the static block below calls initialize, which uses them through
     * buildWebSocketRequest only later, at connect time.
     */
    private static final String CLUSTER_NAME = ConfigurationProperties.getString("dms.appserver.cluster");
    private static final String PRODUCT_ID = ConfigurationProperties.getString("dms.appserver.product.id");


    /*
     * Static initializer code
     **/
    static {
        // A RuntimeException thrown here makes class loading fail with
        // ExceptionInInitializerError, so an IOException during setup leaves the class unusable
        // rather than half set up.
        try {

            initialize();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void init() throws InstantiationException {

        try {

            // Because the static block has already run initialize, this call does nothing unless
            // state is still NEW.
            initialize();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /*
     * Performs the initilization code required for connecting to DMS none sleeps or waits
     **/
    private static void initialize() throws IOException {

        // The remote server details are fetched on every call, even when state is no longer NEW
        // and the block below is skipped.
        ServerDetails primaryServer = CommandServerDetails.getRemoteServerDetails();

        // state becomes LOADED only after all four steps finish; initializeSocketThreadPools sets
        // it to CREATE midway, and any value other than NEW skips this block on later calls.
        if (AppState.NEW == state) {
            getDMSDomain(primaryServer);

            initializeSocketThreadPools();

            SelectorPoolFactory.init(primaryServer.wssPort(), AgProps.SOCKET_LISTENERS_COUNT);

            initSSL();

            //reset the state to loaded, as initialization is completed
            state = AppState.LOADED;
        }

    }

    private static void getDMSDomain(ServerDetails primaryServer) {

        try {

            // The auth token is URL-encoded as UTF-8 because it is placed in the query string next
            // to requestType=webSocketConfig.
            String appUrl = Helpers.Strings.append(
                    CommandServerDetails.getHttpURL(primaryServer),
                    "?requestType=",
                    "webSocketConfig",
                    "&encapiKey=",
                    URLEncoder.encode(AgAuthProvider.getInstance().getAuthToken(), StandardCharsets.UTF_8.toString())
            );

            AppGatewayURLConnection connection = AppGatewayHttpProvider
                    .getConnectionObject()
                    .getUrlConnectionObject(new URL(appUrl), HttpMethod.GET);


            // Parsing Response from Server into host and port
            String[] url = AppGatewayHttpProvider.getConnectionObject().parseResultJsonFromResponse(connection
                    .getResponseJson())
                    .getString("Url")
                    .split(":");

            dmsPrimaryDomain = url[0];
            dmsPrimaryPort = Integer.parseInt(url[1]);

        } catch (Exception e) {
            dmsPrimaryDomain = primaryServer.wssHostname();
            dmsPrimaryPort = primaryServer.wssPort();
            LOGGER.exception(e);
        }

    }

    /**
     * Overrides the host and port that establishWssConnection tries first; it takes effect on the
     * next connection attempt.
     */
    static void setDMSDomain(String domain, int port) {
        dmsPrimaryDomain = domain;
        dmsPrimaryPort = port;
    }

    /**
     * The first array element holds two indirection keys: the value of "primarydc" names the key
     * whose value is the primary domain. For example {"primarydc":"a","a":"x"} sets the primary
     * domain to "x". The primary port is left unchanged.
     */
    static void setDMSDomainFromResponse(JSONArray responseJson) {
        JSONObject domainJson = responseJson.getJSONObject(0);

        String primaryKey = domainJson.getString("primarydc");
        String secondaryKey = domainJson.getString("secondarydc");

        dmsPrimaryDomain = domainJson.getString(primaryKey);
        dmsSecondaryDomain = domainJson.getString(secondaryKey);
    }

    /**
     * Initializes all the required threadpools of the web socket client.
     */
    private static void initializeSocketThreadPools() {

        try {

            // The reader count configuration value is passed as both arguments of
            // NIONetDataProcessor.initialize.
            NIONetDataProcessor.initialize(AgProps.SOCKET_TRANSPORT_READER_COUNT, AgProps.SOCKET_TRANSPORT_READER_COUNT);

            NetworkEventProcessor.initialize(AgProps.SOCKET_EVENT_PROCESSOR_COUNT);

            EventDispatcher.initialize(AgProps.SOCKET_EVENT_DISPATCHER_COUNT);

            state = AppState.CREATE;

            LOGGER.info("Websockets threadpool initialized.");

        } catch (final Exception exception) {
            // Any pool start-up failure is rethrown unchecked, which aborts initialize before the
            // selector pool and SSL setup run.
            throw new AppGatewayInitException(exception);
        }

    }

    private static void initSSL() {

        // The valid-domain list is every known server host name joined with ","; the two ignore
        // lists come from comma-separated properties, and initializeClientManager runs only after
        // all of these settings are applied.
        try {

            /* Initialize SSL Manager details */
            SSLManager.setValidDomains(Helpers.Strings.build(CommandServerDetails.getAllHostNames(), ","));

            SSLManager.setAllowAllDomains(AgProps.SSL_ALLOW_ALL_DOMAINS);


            SSLManager.addSSLVersionIgnoreList(getSSLIgnoreList(AgProps.SSL_VERSION_IGNORE_LIST));

            SSLManager.addToIgnoreSSLVerDomainList(getSSLIgnoreList(AgProps.SSL_VERSION_IGNORE_DOMAIN_LIST));


            SSLManager.setAllowAllHosts(AgProps.ALLOW_ALL_HOSTS);

            /**Initialize client side ssl manager object*/
            SSLManager.initializeClientManager();


        } catch (Exception exception) {
            throw new AppGatewayInitException(exception);
        }

    }

    private static ArrayList<String> getSSLIgnoreList(String ignoreList) {

        // When the property fails the non-empty check, an empty list is returned, so the
        // SSLManager ignore-list calls never receive null.
        if (Validators.isNonEmptyString.test(ignoreList)) {
            return new ArrayList<>(Arrays.asList(Helpers.Strings.splitCSVString(ignoreList)));
        }

        return new ArrayList<>();
    }

    @Override
    public void connect() throws ConnectException {
        // Returns quietly when a socket is already open or when another thread holds INPROGRESS;
        // compareAndSet claims the flag atomically, so only one attempt runs at a time and the
        // finally below releases it.
        if (isConnected() || !INPROGRESS.compareAndSet(false, true)) {
            return;
        }
        try {

            establishWssConnection();

        } catch (Exception exception) {
            // Only the message of the cause is kept, so its stack trace is not carried into the
            // ConnectException.
            throw new ConnectException(exception.getMessage());
        } finally {
            INPROGRESS.set(false);
        }

    }


    private static void establishWssConnection() throws ConnectException {

        ServerDetails primaryServer = CommandServerDetails.getRemoteServerDetails();

        // The first target is the host and port chosen during initialize (or by setDMSDomain), but
        // the active server recorded on success is the configured primary server.
        if (wsRequestConnect(CommandServerDetails.wssProtocol() + dmsPrimaryDomain, dmsPrimaryPort)) {
            CommandServerDetails.setActiveServerDetails(primaryServer);
            return;
        }

        // Secondary hosts are tried in the order getSecondaryHosts returns them, and the first one
        // that opens becomes the active server. Each failed try costs at least
        // SOCKET_CONNECT_WAIT_DUR, so with two secondaries the worst case is three waits before
        // the exception.
        for (ServerDetails serverData : CommandServerDetails.getSecondaryHosts()) {
            if (wsRequestConnect(CommandServerDetails.wssProtocol() + serverData.hostname(), serverData.wssPort())) {
                //change server
                CommandServerDetails.setActiveServerDetails(serverData);
                return;
            }
        }


        throw new ConnectException("Unable to establish a socket connection to remote.");

    }

    /**
     * Returns whether the connection is open once connect() returns and the fixed wait has passed.
     * Any exception, including an interrupt during the sleep, is logged and gives false.
     */
    private static Boolean wsRequestConnect(final String hostName, int port) {

        try {
            // The new request replaces wsRequest before it is known to open, so after a failed
            // attempt isConnected reports false for the unopened request rather than for an older
            // one.
            wsRequest = buildWebSocketRequest(hostName, port);

            // Must follow the assignment above because setSecurityHeaders writes to the static
            // wsRequest rather than taking the request as an argument.
            setSecurityHeaders();

            wsRequest.setResponseChunkQueueLimit(AgProps.SOCKET_INCOMING_QUEUE_LIMIT);

            wsRequest.connect();

            // Whether the handshake has finished is not awaited; the open state is sampled once
            // after this fixed sleep, so a slower handshake counts as a failure and the next host
            // is tried.
            Thread.sleep(AgProps.SOCKET_CONNECT_WAIT_DUR);

            return wsRequest.isConnectionOpen();

        } catch (Exception exception) {
            LOGGER.exception(exception);
            return false;
        }
    }

    private static void setSecurityHeaders() {

        // A null header map adds nothing; a header whose addHeader throws is logged and the
        // remaining headers are still added.
        final HashMap<String, String> additionalSecurityHeaders = AgAuthProvider.getInstance().getAdditionalSecurityHeaders();

        if (null != additionalSecurityHeaders) {
            additionalSecurityHeaders.forEach((head, value) -> {
                try {
                    wsRequest.addHeader(head, value);
                } catch (IOException ioException) {
                    LOGGER.exception(ioException);
                }
            });

        }

    }

    private static WebSocketRequest buildWebSocketRequest(final String host, int port) throws Exception {

        // Every request gets a fresh listener instance, but the listener reads the static
        // wsRequest, not the request it is attached to.
        WebSocketRequest tmpReq = new WebSocketRequest(host, port, new DMSClientListener());

        tmpReq.setRequestURI("wsconnect");
        // The auth token, server unique id and product id go in as request parameters, while the
        // cluster name goes in as a header.
        tmpReq.addParam(DMSConstants.AUTH_KEY, AgAuthProvider.getInstance().getAuthToken());
        tmpReq.addParam(DMSConstants.ZUID, CommandServerDetails.getServerUniqueId());
        tmpReq.addParam(DMSConstants.PRODUCT_ID, PRODUCT_ID);
        tmpReq.addHeader(DMSConstants.CLUSTER_HEADER, CLUSTER_NAME);

        // The ping interval is in seconds, and pings are enabled by the next call.
        tmpReq.setPingInterval(30); //For every 30 second send a ping

        tmpReq.invokePingFrame(true);

        addVersioningParams(tmpReq);


        return tmpReq;
    }

    private static void addVersioningParams(final WebSocketRequest wsRequest) throws IOException {
        final JSONObject authDetails = new JSONObject();
        // Sends a parameter whose value is a JSON string such as {"agcomponentversion":"5"}, with
        // the version number converted to text.
        authDetails.put("agcomponentversion", String.valueOf(AppGatewayVersioningCheck.VERSIONING_IMPL.getVersion()));
        wsRequest.addParam(DMSConstants.AUTH_DETAILS, authDetails.toString());
    }

    @Override
    public void disConnect() {

        try {
            // Closing an already closed request is skipped; any exception, including a null
            // wsRequest before the first connect, is logged rather than thrown.
            if (wsRequest.isClosed()) {
                return;
            }
            wsRequest.close();
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    @Override
    public boolean isClosed() {
        return false;
    }


    @Override
    public boolean isConnected() {
        // All three checks are needed: a request exists, it has not been closed, and its
        // connection is open.
        return Objects.nonNull(wsRequest) && !wsRequest.isClosed() && wsRequest.isConnectionOpen();
    }

    @Override
    public boolean isAGPSMConnected() {
        return true;
    }

    /**
     * True when a socket exists and is open; MessageBuffer writes through it then.
     */
    public static boolean getIsAGPSMConnected() {
        // Unlike isConnected, this does not check isClosed, so it relies on isConnectionOpen
        // alone.
        return Objects.nonNull(wsRequest) && wsRequest.isConnectionOpen();
    }

    public static WebSocketRequest getAGPAMSocket() {
        return wsRequest;
    }

    @Override
    public void sendMessage(SocketTransportObject socketTransportObject) {

        try {

            JSONObject messageJson = new JSONObject();
            // The object's toString text is encoded as UTF-8 bytes and then Base64, so the JSON
            // message field holds only Base64 characters.
            messageJson.put(DMSConstants.MESSAGE, Base64.getEncoder().encodeToString(socketTransportObject.toString().getBytes(StandardCharsets.UTF_8)));

            wsRequest.write(messageJson.toString());

        } catch (IOException | NIOException exception) {
            LOGGER.info("Exception in send message");
            LOGGER.info(exception);
            LOGGER.info(exception.getMessage());
            try {
                if (socketTransportObject.getData() != null) {
                    // optLong and optString return 0 or an empty string when a key is missing, so
                    // these lines log defaults rather than failing on partial data.
                    LOGGER.info("Task State Failed to send : " + socketTransportObject.getData().optLong("agTaskState"));
                    LOGGER.info("Message Failed to send : " + socketTransportObject.getData().optString("message"));
                    LOGGER.info("TaskId Failed to send : " + socketTransportObject.getData().optLong("taskId"));
                } else {
                    LOGGER.info("Message data is null");
                }
            } catch (Exception ex) {
                LOGGER.info("Unable to parse message data");
            }
            // After logging, the failure is still rethrown unchecked so the caller sees that the
            // message was not sent.
            throw new AppGatewayRuntimeException(exception);
        }

    }

    @Override
    public void connectPSMSocket() {

    }

    @Override
    public void disconnectPSMSocket() {

    }

    @Override
    public void sendNormalMessage(String message) {
        try {

            JSONObject messageJson = new JSONObject();
            // The text is placed in the message field without Base64, unlike the other send
            // methods; JSONObject escapes it when the object is serialized.
            messageJson.put(DMSConstants.MESSAGE, message);

            wsRequest.write(messageJson.toString());

        } catch (IOException | NIOException exception) {
            throw new AppGatewayRuntimeException(exception);
        }

    }

    @Override
    public void sendMessage(byte[] message) {
        try {

            JSONObject messageJson = new JSONObject();
            // The raw bytes are Base64-encoded, so for example the bytes of "hi" are sent as
            // {"message":"aGk="} if DMSConstants.MESSAGE is "message".
            messageJson.put(DMSConstants.MESSAGE, Base64.getEncoder().encodeToString(message));

            wsRequest.write(messageJson.toString());

        } catch (IOException | NIOException exception) {
            throw new AppGatewayRuntimeException(exception);
        }
    }

    @Override
    public boolean isWSUpgraded() {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        //TODO Not Implemented
    }


    /**
     * Internal listener class to listen for the socket events
     */
    private static class DMSClientListener implements HttpRequestEventListener {

        /**
         * These callbacks come from the NIO client library; most of them only print to the console
         * and log, and do not change connection state.
         */
        @Override
        public void onConnectError(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("Error connecting with remote server " + httpRequestWrapper.getHost());
            LOGGER.info("Error connecting with remote server " + httpRequestWrapper.getHost());
            LOGGER.debug(httpRequestWrapper.toString());
        }

        @Override
        public void onReadTimeout(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("Read timeout ( No messages for some time ) " + httpRequestWrapper.getHost());
            LOGGER.info("Read timeout ( No messages for some time ) " + httpRequestWrapper.getHost());
            LOGGER.debug(httpRequestWrapper.toString());
        }

        @Override
        public void onDisconnect(HttpRequestWrapper httpRequestWrapper, int errorCode) {
            ConsoleOut.println("Disconnected from the remote server " + httpRequestWrapper.getHost());
            LOGGER.info("Disconnected from the remote server " + httpRequestWrapper.getHost(), " error-code :" + errorCode);
            LOGGER.debug(httpRequestWrapper.toString());
        }

        @Override
        public void onConnect(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("Connected to remote server :" + httpRequestWrapper.getHost());
            LOGGER.info("Successfully established a socket connection to the remote server " + httpRequestWrapper.getHost());
            LOGGER.debug(httpRequestWrapper.toString());
        }

        @Override
        public void onSubmit(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("Socket message ob submitted");
            LOGGER.debug("Socket message ob submitted");
        }

        @Override
        public void onSubmitError(HttpRequestWrapper httpRequestWrapper)  {
            ConsoleOut.println("Socket message ob submit failed. Checking connection");
            LOGGER.debug("Socket message ob submit failed. Checking connection");

            try {
                // A closed socket leads to a direct reconnect through establishWssConnection,
                // which does not take the INPROGRESS flag that connect uses. An open socket leads
                // to an AppGatewayRuntimeException, which this catch does not handle, so it
                // reaches the library's caller.
                if (wsRequest.isClosed()) {
                    establishWssConnection();
                } else {
                    throw new AppGatewayRuntimeException(Helpers.Strings.append("Unable to submit to the server ", httpRequestWrapper));
                }
            } catch (ConnectException exception) {
                LOGGER.exception(exception);
            }

        }

        @Override
        public void onResponse(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("in onResponse ");
            try {
                // Incoming frames are handed to DMSServlet; its exceptions are logged here so they
                // do not reach the library's event thread.
                DMSServlet.handleMessage(httpRequestWrapper);
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        }

        @Override
        public void onResponseError(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("onResponseError :" + httpRequestWrapper);
            LOGGER.debug("onResponseError :" + httpRequestWrapper);
        }

        @Override
        public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
            ConsoleOut.println("onWriteRefill :" + httpRequestWrapper);
            LOGGER.debug("onWriteRefill :" + httpRequestWrapper);
        }

        @Override
        public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
            LOGGER.debug("onPingSent: " + httpRequestWrapper.toString());
        }

        @Override
        public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {
            // new String(bytes) decodes the pong payload with the platform default charset.
            LOGGER.debug("onPongReceived: " + httpRequestWrapper.toString() + " bytes: " + new String(bytes));
        }

        @Override
        public void onWSUpgrade(HttpRequestWrapper wsRequestWrapper) {

            wsRequestWrapper.getResponse().getResponseHeaders();

            // Only the logging calls sit inside this try; any exception from them is printed,
            // logged and rethrown unchecked to the library.
            try {

                LOGGER.info("Successfully established a socket connection to the remote server " + wsRequestWrapper.getHost());
                LOGGER.debug(wsRequestWrapper.toString());

            } catch (Exception exception) {
                ConsoleOut.println("Unable to upgrade [handshake failed] socket request :" + wsRequestWrapper.getHost());
                LOGGER.exception(exception);
                throw new AppGatewayRuntimeException(exception);
            }
        }


    }


}
