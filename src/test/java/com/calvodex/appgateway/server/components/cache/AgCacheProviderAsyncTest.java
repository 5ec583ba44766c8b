/*
 * Checks the cache in async mode. Writes from putAsync and remove are applied on the writer thread
 * in the order they were called. Writes still queued when the cache closes are stored. A plain put
 * is visible at once, even while the writer is blocked. The system property is set in the static
 * block so it is in place before the cache classes first read it.
 */
package com.calvodex.appgateway.server.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.admin.StandInGateway;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The cache in async mode: putAsync and remove run on the writer thread in the order given; put
 * is stored before it returns.
 */
class AgCacheProviderAsyncTest {

    static {
        // Gives the class its own gateway home before the cache opens its store.
        StandInGateway.HOME.toFile();
        // Set before AgCacheProvider is first used, so the cache starts in async mode.
        System.setProperty("appgateway.cache.async", "true");
    }

    @Test
    void writesApplyInOrderOnTheWriterThread() throws Exception {
        AppGatewayCache cache = AgCacheProvider.get("async-cache");
        // Order matters: put 7, then remove 7, then put 8. If the writes were applied out of
        // order, key 7 could survive.
        cache.putAsync("7", new JSONObject().put("phase", 2));
        cache.remove("7");
        cache.putAsync("8", new JSONObject().put("phase", 5));

        long deadline = System.currentTimeMillis() + 5000;
        // Polls up to 5 s for the last write; once it is stored, the writes queued before it have
        // been applied too.
        while (!cache.has("8") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(5, cache.get("8").getInt("phase"));
        assertFalse(cache.has("7"));

        // writes still queued when the cache closes are stored before it closes
        for (int key = 0; key < 2000; key++) {
            // Queues 2000 writes, keys queued-0 to queued-1999, so many are still pending when
            // close is called.
            cache.putAsync("queued-" + key, new JSONObject().put("phase", key));
        }
        // Close must store every write still queued before the store shuts.
        cache.close();
        // Getting the cache again after close reopens the store, and the last queued write must be
        // there.
        assertEquals(1999, AgCacheProvider.get("async-cache").get("queued-1999").getInt("phase"));
    }

    /** ResultProcessor reads back the postQueue_ entry that the previous subtask's put wrote. */
    @Test
    void putIsReadBackWhileTheWriterIsBusy() throws Exception {
        // A separate cache name keeps this test apart from the writer state of the test above.
        AppGatewayCache cache = AgCacheProvider.get("async-busy-cache");
        CountDownLatch writerFree = new CountDownLatch(1);
        // The writer thread blocks while serialising this value until the latch opens, so it stays
        // busy during the put below.
        cache.putAsync("slow", new JSONObject() {
            @Override
            public String toString() {
                try {
                    writerFree.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.toString();
            }
        });
        // This put does not wait for the blocked writer.
        cache.put("postQueue_9", new JSONObject().put("1", "done"));
        // Read before the writer is released, so a true result proves put stored the entry without
        // the writer thread.
        boolean seen = cache.has("postQueue_9");
        // Released before the asserts, so the writer is not left blocked if an assert fails.
        writerFree.countDown();
        assertTrue(seen);
        assertEquals("done", cache.get("postQueue_9").getString("1"));
    }
}
