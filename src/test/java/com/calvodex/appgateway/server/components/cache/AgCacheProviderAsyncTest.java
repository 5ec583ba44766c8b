package com.calvodex.appgateway.server.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.appgateway.server.admin.StandInGateway;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The cache in async mode: writes and removes run on the writer thread in the order given.
 */
class AgCacheProviderAsyncTest {

    static {
        StandInGateway.HOME.toFile();
        System.setProperty("appgateway.cache.async", "true");
    }

    @Test
    void writesApplyInOrderOnTheWriterThread() throws Exception {
        AppGatewayCache cache = AgCacheProvider.get("async-cache");
        cache.put("7", new JSONObject().put("phase", 2));
        cache.remove("7");
        cache.put("8", new JSONObject().put("phase", 5));

        long deadline = System.currentTimeMillis() + 5000;
        while (!cache.has("8") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(5, cache.get("8").getInt("phase"));
        assertFalse(cache.has("7"));

        // writes still queued when the cache closes are stored before it closes
        for (int key = 0; key < 2000; key++) {
            cache.put("queued-" + key, new JSONObject().put("phase", key));
        }
        cache.close();
        assertEquals(1999, AgCacheProvider.get("async-cache").get("queued-1999").getInt("phase"));
    }
}
