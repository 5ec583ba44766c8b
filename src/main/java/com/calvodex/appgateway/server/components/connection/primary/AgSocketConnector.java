/*
 * Front end for the primary gateway connection. Every method delegates to one AgSocketClient,
 * resolved once at class load through AgServiceClassLoader.loadFirst and shared by all callers.
 * Each send method first calls tryConnect when the client reports it is not connected, and then
 * sends whether or not that attempt succeeded. Incoming text is Base64-decoded as UTF-8, and
 * incoming JSON is used as is; both are parsed into a SocketTransportObject and passed to
 * PrimaryMessageHandler. Two static fields count consecutive failed connects across calls and shut
 * the server down once the configured limit is passed.
 */
package com.calvodex.appgateway.server.components.connection.primary;

import com.calvodex.appgateway.server.admin.AgControlPanel;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.resources.interfaces.socket.AgSocketClient;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Validators;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class AgSocketConnector
{

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgSocketConnector.class.getName());
    private static final AgSocketClient CONNECTION;

    static
    {
        CONNECTION = AgServiceClassLoader.loadFirst(AgSocketClient.class);
    }

    /**
     * Starts at 1, so with a limit of 3 the third failed connect in a row raises it to 4 and
     * triggers the shutdown.
     */
    private static int consecutiveRetry = 1;
    /**
     * Starts true, so the very first failure already counts; after a successful connect it is
     * false, and the next failure only sets it without counting.
     */
    private static boolean isDisconnectedPreviously = true;

    public static void handleIncomingMessage(String message)
    {
        if(Validators.isEmptyString.test(message)) {return;}
        // Base64.getDecoder throws IllegalArgumentException on malformed input, and that exception
        // reaches the caller.
        SocketTransportObject transportObject = SocketTransportObject.parse(new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8));
        PrimaryMessageHandler.handleIncoming(transportObject);
    }

    public static void handleIncomingMessage(JSONObject message)
    {
        SocketTransportObject transportObject = SocketTransportObject.parse(message);
        PrimaryMessageHandler.handleIncoming(transportObject);
    }

    public static void sendMessage(SocketTransportObject socketMessage)
    {
        if(! CONNECTION.isConnected()) {tryConnect();}
        CONNECTION.sendMessage(socketMessage);
    }

    public static void sendNormalMessage(String socketMessage)
    {
        if(! CONNECTION.isConnected()) {tryConnect();}
        CONNECTION.sendNormalMessage(socketMessage);
    }

    public static void sendMessage(byte[] message)
    {
        if(! CONNECTION.isConnected()) {tryConnect();}
        CONNECTION.sendMessage(message);
    }

    public static void tryConnect(){
        try
        {
            if(CONNECTION.isConnected()) {return;} //No point conncting if already connected
            CONNECTION.connect();

            isDisconnectedPreviously = false;
            consecutiveRetry = 1;
            LOGGER.debug("[AGSocketConnector]: Retry count reset");
        }
        catch(ConnectException connectException)
        {
            // Only ConnectException is handled here; any other exception from connect reaches the
            // caller, including the send methods.
            LOGGER.exception(connectException);
            LOGGER.debug("[AGSocketConnector]: Retry count " + consecutiveRetry);
            if(isDisconnectedPreviously)
            {
                consecutiveRetry++;
                if(AgProps.SOCKET_CONSECUTIVE_RETRY_COUNT < consecutiveRetry)
                {
                    LOGGER.info("[AGSocketConnector]: Retry count exceeded. Shutting down server.");
                    AgControlPanel.shutDownServer();
                }
            }
            isDisconnectedPreviously = true;
        }
    }

    protected static void connectPSMSocket(){
        try
        {
            if(CONNECTION.isAGPSMConnected()) {return;}

            CONNECTION.connectPSMSocket();
        }
        catch(Exception connectException)
        {
            // Failures here are only logged and never count toward the retry limit that tryConnect
            // keeps.
            LOGGER.exception(connectException);
        }
    }

    protected static AgSocketClient getConnector(){
        return CONNECTION;
    }

    public static boolean isConnectionOpen()
    {
        return CONNECTION.isConnected();
    }

    public static boolean isWSUpgraded()
    {
        return CONNECTION.isWSUpgraded();
    }

    public static boolean isClosed()
    {
        return false;
    }

    public static void connect() throws ConnectException
    {
        CONNECTION.connect();
    }

}
