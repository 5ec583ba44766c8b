// Stand-in for the outside toolkit's RocksDB store registry (com.zoho.toolkit.rocksdb), written over rocksdbjni.
package com.zoho.toolkit.rocksdb;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of open {@link RocksStore}s by name.
 */
public final class RocksDBManager {

    private static final RocksDBManager INSTANCE = new RocksDBManager();

    private final ConcurrentHashMap<String, RocksStore> stores = new ConcurrentHashMap<>();

    private RocksDBManager() {
    }

    public static RocksDBManager getInstance() {
        return INSTANCE;
    }

    public boolean contains(String name) {
        return stores.containsKey(name);
    }

    /**
     * Opens (creating if missing) the database in the given folder with all its column families
     * and registers it under the name. Failures are thrown unchecked.
     */
    public synchronized RocksStore createRocksStore(String name, Path folder) {
        try {
            RocksStore store = new RocksStore(name, folder);
            stores.put(name, store);
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to open RocksDB store " + name + " at " + folder, e);
        }
    }

    void remove(String name, RocksStore store) {
        stores.remove(name, store);
    }
}
