package com.calvodex.appgateway.shared.utils;

import java.util.ServiceLoader;

/**
 * Picks implementations through Java's ServiceLoader (META-INF/services on the class path).
 */
public class AgServiceClassLoader {

    public static <T> ServiceLoader<T> load(Class<T> type) {
        return ServiceLoader.load(type);
    }

    /**
     * @return the first registered implementation, or null when none is registered.
     */
    public static <T> T loadFirst(Class<T> type) {
        return loadFirst(type, null);
    }

    /**
     * @return the first registered implementation, or the given default when none is registered.
     */
    public static <T> T loadFirst(Class<T> type, T defaultImpl) {
        return load(type).findFirst().orElse(defaultImpl);
    }
}
