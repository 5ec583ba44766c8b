package com.calvodex.appgateway.server.components.connection.primary;

import com.calvodex.appgateway.server.admin.AgModules;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Routes each message from the remote server to the handler registered for its category and
 * type.
 */
public class PrimaryMessageHandler {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(PrimaryMessageHandler.class.getName());

    private static final Map<String, Consumer<JSONObject>> HANDLERS = new ConcurrentHashMap<>();

    /**
     * A later handler for the same category and type replaces the earlier one.
     */
    public static void addIncomingMessageHandler(SocketMessageCategory category, String type, Consumer<JSONObject> handler) {
        HANDLERS.put(handlerKey(category, type), handler);
    }

    /**
     * The product instance sees the data first, then the registered handler gets it.
     */
    public static void handleIncoming(SocketTransportObject transportObject) {
        AgModules.PRODUCT_INSTANCE.IncomingMessagePreHandlingProcess(transportObject.getData());
        Consumer<JSONObject> handler = HANDLERS.get(handlerKey(transportObject.getCategory(), transportObject.getType()));
        if (handler == null) {
            LOGGER.info("No handler for the incoming message", transportObject);
            return;
        }
        handler.accept(transportObject.getData());
    }

    private static String handlerKey(SocketMessageCategory category, String type) {
        return category.name() + "/" + type;
    }
}
