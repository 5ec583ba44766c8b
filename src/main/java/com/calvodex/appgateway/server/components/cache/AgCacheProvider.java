package com.calvodex.appgateway.server.components.cache;

import com.calvodex.appgateway.server.components.core.engine.AgTaskEngine;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one initialized cache per name; a closed one is opened again on the next get.
 */
public class AgCacheProvider {

    private static final Map<String, AppGatewayCache> CACHES = new ConcurrentHashMap<>();

    public static AppGatewayCache get(String cacheName) {
        return CACHES.compute(cacheName, (name, cache) ->
                (cache != null && cache.isAliveAndRunning()) ? cache : new DefaultAppgatewayCache().initialize(name));
    }

    /**
     * The core cache of the task engine. CORE_CACHE_NAME is a compile-time constant, so this does
     * not load AgTaskEngine.
     */
    public static AppGatewayCache getDefault() {
        return get(AgTaskEngine.CORE_CACHE_NAME);
    }
}
