/*
 * Uses the RocksDB cache through AgCacheProvider: put, has, get, forEach and remove, then close
 * and reopen. It checks that a stored entry survives the reopen and a removed one stays gone.
 */
package com.calvodex.appgateway.server.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.admin.StandInGateway;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The RocksDB cache through AgCacheProvider.
 */
class AgCacheProviderTest {

    static {
        // a gateway home of its own
        StandInGateway.HOME.toFile();
    }

    @Test
    void storesAndKeepsEntriesAcrossReopen() throws Exception {
        AppGatewayCache cache = AgCacheProvider.get("Task-Cache");

        // Stored under the string "42"; the long-keyed has and get below must find the same entry.
        cache.put(String.valueOf(42L), new JSONObject().put("phase", 3));
        cache.put("postQueue_42", new JSONObject().put("1", "done"));
        assertTrue(cache.has(42L));
        assertEquals(3, cache.get(42L).getInt("phase"));
        assertFalse(cache.has("unknown"));

        Map<String, JSONObject> seen = new HashMap<>();
        // forEach visits every entry, so exactly the two put above are seen.
        cache.forEach(seen::put);
        assertEquals(2, seen.size());
        assertEquals("done", seen.get("postQueue_42").getString("1"));

        cache.remove(42L);
        // Removing by the long 42 also removes the string key "42".
        assertFalse(cache.has("42"));

        // Closing and then getting the same name reopens the store from disk.
        cache.close();
        AppGatewayCache reopened = AgCacheProvider.get("Task-Cache");
        assertEquals("done", reopened.get("postQueue_42").getString("1"));
        // The removal was saved too; the entry does not come back on reopen.
        assertFalse(reopened.has(42L));
    }
}
