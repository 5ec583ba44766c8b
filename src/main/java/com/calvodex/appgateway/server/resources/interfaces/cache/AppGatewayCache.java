package com.calvodex.appgateway.server.resources.interfaces.cache;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * A named store of JSON values keyed by string.
 */
public interface AppGatewayCache extends AutoCloseable {

	AppGatewayCache initialize(String cacheName);

	Boolean isAliveAndRunning();

	Boolean has(String key);

	JSONObject get(String key);

	void put(String key, JSONObject data);

	void putAsync(String key, JSONObject data);

	void remove(String key);

	void forEach(BiConsumer<String, JSONObject> consumer);

	/**
	 * A task id is kept under its String.valueOf, as the workers write it.
	 */
	default Boolean has(Long taskId) {
		return has(String.valueOf(taskId));
	}

	default JSONObject get(Long taskId) {
		return get(String.valueOf(taskId));
	}

	default void remove(Long taskId) {
		remove(String.valueOf(taskId));
	}
}
