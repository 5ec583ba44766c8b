package com.calvodex.appgateway.shared.dataobjects;

import com.calvodex.appgateway.shared.constants.SocketMessageCategory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class SocketTransportObjectTest {

    @Test
    void roundTripWithData() {
        JSONObject data = new JSONObject().put("taskId", 42L).put("agTaskState", 3);
        SocketTransportObject sent = new SocketTransportObject(SocketMessageCategory.TASK, "UPDATE_STATUS", data);

        SocketTransportObject received = SocketTransportObject.parse(sent.toString());

        assertEquals(SocketMessageCategory.TASK, received.getCategory());
        assertEquals("UPDATE_STATUS", received.getType());
        assertEquals(data.toString(), received.getData().toString());
        assertEquals(sent.toString(), received.toString());
    }

    @Test
    void roundTripWithoutData() {
        SocketTransportObject sent = new SocketTransportObject(SocketMessageCategory.SYSTEM, "WORK_METADATA_ON_SERVER_START");
        assertFalse(new JSONObject(sent.toString()).has("data"));

        SocketTransportObject received = SocketTransportObject.parse(new JSONObject(sent.toString()));

        assertEquals(SocketMessageCategory.SYSTEM, received.getCategory());
        assertEquals("WORK_METADATA_ON_SERVER_START", received.getType());
        assertNull(received.getData());
        assertEquals(sent.toString(), received.toString());
    }
}
