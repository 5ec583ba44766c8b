/*
 * Checks that PrimaryMessageHandler sends incoming data only to the handler registered for the
 * message's category and type.
 */
package com.calvodex.appgateway.server.components.connection.primary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PrimaryMessageHandlerTest {

    @Test
    void handsDataToRegisteredHandler() {
        List<JSONObject> received = new ArrayList<>();
        // The handler is registered for the SYSTEM category and type PING_TEST only.
        PrimaryMessageHandler.addIncomingMessageHandler(SocketMessageCategory.SYSTEM, "PING_TEST", received::add);

        PrimaryMessageHandler.handleIncoming(SocketTransportObject.parse(
                "{\"category\":\"SYSTEM\",\"type\":\"PING_TEST\",\"data\":{\"n\":7}}"));
        // Same type but category TASK: it must not reach the SYSTEM handler.
        PrimaryMessageHandler.handleIncoming(SocketTransportObject.parse(
                "{\"category\":\"TASK\",\"type\":\"PING_TEST\",\"data\":{\"n\":8}}"));

        // Only the first message was delivered, with n = 7.
        assertEquals(1, received.size());
        assertEquals(7, received.get(0).getInt("n"));
    }
}
