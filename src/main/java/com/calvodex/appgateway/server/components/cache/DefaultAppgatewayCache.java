/*
 * Stores JSON objects by string key in a RocksDB column family, inside a per-cache database under
 * the server home's data directory. initialize must be called first: it normalizes the name,
 * creates the directory and store, configures the column family and counts the existing entries.
 * Reads and synchronous writes go through methods synchronized on the instance and share one pair
 * of read and write options. When async caching is on, putAsync and remove hand work to a single
 * writer thread, and close drains that thread before releasing the options and store. An atomic
 * entry count is kept for log messages.
 */
package com.calvodex.appgateway.server.components.cache;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadFactory;
import com.zoho.toolkit.rocksdb.RocksDBManager;
import com.zoho.toolkit.rocksdb.RocksStore;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONObject;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Cache;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompactionStyle;
import org.rocksdb.CompressionType;
import org.rocksdb.Filter;
import org.rocksdb.LRUCache;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteOptions;

class DefaultAppgatewayCache implements AppGatewayCache {

    private String cache_name;
    
    private String dbPath;
    
    private String db_name;
    
    private RocksStore rocksStore;
    
    private ColumnFamilyHandle cacheCFH;
    
    private ReadOptions readOptions;
    
    private WriteOptions writeOptions;
    
    /**
     * Seeded by a full scan at setup, raised by put for a new key and lowered by each successful
     * delete; putAsync writes without touching it.
     */
    private final AtomicInteger entryCount = new AtomicInteger(0);

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(DefaultAppgatewayCache.class.getName());
	
    /**
     * Null when async caching is off; putAsync and remove submit to it only when that setting is
     * on.
     */
    private ExecutorService cacheWriterService;

    /**
     * Queued writes are finished before the options and store below are closed. The wait is made
     * outside the lock, since a queued remove takes it.
     */
    @Override
	public void close() throws Exception {
		if (Objects.nonNull(cacheWriterService)) {
			cacheWriterService.shutdown();
			cacheWriterService.awaitTermination(1, TimeUnit.MINUTES);
		}
		synchronized (this) {
			if (Objects.nonNull(readOptions)) {
				readOptions.close();
				readOptions = null;
			}
			if (Objects.nonNull(writeOptions)) {
				writeOptions.close();
				writeOptions = null;
			}
			if (Objects.nonNull(rocksStore)) {
				rocksStore.close();
				rocksStore = null;
			}
		}
	}
	
    @Override
    public synchronized void forEach(BiConsumer<String, JSONObject> consumer) {
	    // Walks the column family in key byte order. Keys and values are decoded with the platform
	    // default charset, and an empty value reaches the consumer as an empty JSONObject.
	    try (RocksIterator iterator = rocksStore.rocksDB().newIterator(cacheCFH, readOptions)) {
	        iterator.seekToFirst();
	        while (iterator.isValid()) {
     	          String key = new String(iterator.key());
		          String value = new String(iterator.value());
		          consumer.accept(key, Validators.isNonEmptyString.test(value) ? new JSONObject(value) : new JSONObject());
		          iterator.next();
	        }
	    }
	}

	@Override
	public synchronized JSONObject get(String key) {
	    try {
		    // A missing key, an empty stored value and a read error all yield an empty JSONObject,
		    // so has is the way to tell absence apart.
		    byte[] value = rocksStore.rocksDB().get(cacheCFH, readOptions, key.getBytes());
		    if (value != null) {
			    String strValue = new String(value);
			    if (Validators.isNonEmptyString.test(strValue)) {
			        return new JSONObject(strValue);
			    }
		    }
	    } catch (RocksDBException e) {
	        LOGGER.exception(e, "Error reading key from cache: " + cache_name);
	    }
	    return new JSONObject();
	}

	@Override
	public synchronized Boolean has(String key) {
	    try {
		    return rocksStore.rocksDB().get(cacheCFH, readOptions, key.getBytes()) != null;
	    } catch (RocksDBException e) {
		    LOGGER.exception(e, "Error checking key in cache: " + cache_name);
		    return false;
	    }
	}

	@Override
	public synchronized AppGatewayCache initialize(String cacheName) {
	    // Example: "User-Cache.v2" becomes "user_cache_v2"; this one name is used for the
	    // directory, the store and the column family.
	    cacheName = cacheName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_"); 
	    this.db_name = cacheName;
	    this.cache_name = cacheName;
	    this.dbPath = FileUtils.buildPathString(new String[]{AgProps.serverHomePath(), "data", db_name});
	    initDB();
	    this.cacheWriterService = AgProps.USE_CACHE_ASYNC ? Executors.newSingleThreadExecutor(AppGatewayThreadFactory.getInstance("cache-writer: " + cacheName)) : null;
	    return this;
	}

	private synchronized void initDB() {
	    File filePath = new File(dbPath);
        if (!filePath.exists()) {
            // mkdir creates only the last directory, so the data directory under the server home
            // must already exist.
            filePath.mkdir();
        }
        // A store is created only when the manager holds none under this name.
        if (!RocksDBManager.getInstance().contains(db_name)) {
            rocksStore = RocksDBManager.getInstance().createRocksStore(db_name, filePath.toPath());
        }
        configureColumnFamily();
	}

	private synchronized void configureColumnFamily() {
        try {
            // The memory size is read in megabytes from a system property; the default of 128
            // gives 128 × 1048576 = 134217728 bytes of block cache. A non-numeric value throws
            // here and is logged below, which leaves cacheCFH unset, so isAliveAndRunning reports
            // false.
            long cacheMemoryMB = Long.parseLong(System.getProperty("rocksDb.memorySize", "128"));
            Cache blockCache = new LRUCache(cacheMemoryMB * 1048576L);
            Filter bloomFilter = new BloomFilter();
            BlockBasedTableConfig tableConfig = new BlockBasedTableConfig()
			                                        .setBlockCache(blockCache)
			                                        .setFilterPolicy(bloomFilter);
			// Each option set copies the store's defaults and adds the table config, LZ4
			// compression and universal compaction.
			Function<ColumnFamilyOptions, ColumnFamilyOptions> cfOptsFunc = defaultOpts -> new ColumnFamilyOptions(defaultOpts).setTableFormatConfig(tableConfig).setCompressionType(CompressionType.LZ4_COMPRESSION).setCompactionStyle(CompactionStyle.UNIVERSAL); 
            cacheCFH = rocksStore.getOrCreateColumnFamilyHandle(cache_name, cfOptsFunc);
            readOptions = new ReadOptions();
            writeOptions = new WriteOptions();
            // This must run last, since the scan needs the column family handle and read options
            // set just above.
            seedEntryCount();
        } catch (Exception e) {
            LOGGER.exception(e, "Failed to configure column family for cache: " + cache_name);
        }
	}

	/**
	 * Counts by iterating over every entry once, so startup time grows with the number of stored
	 * keys.
	 */
	private void seedEntryCount() {
        int count = 0;
        try (RocksIterator iterator = rocksStore.rocksDB().newIterator(cacheCFH, readOptions)) {
            iterator.seekToFirst();
            while (iterator.isValid()) {
                count++;
                iterator.next();
            }
        }
        entryCount.set(count);
        LOGGER.info("Cache [" + cache_name + "] loaded with " + count + " existing entries on startup");
    }
    
	@Override
	public synchronized Boolean isAliveAndRunning() {
		// False before initialize and after close, since close sets rocksStore to null.
		return Objects.nonNull(rocksStore) && Objects.nonNull(cacheCFH);
	}

    @Override
    public synchronized void put(String key, JSONObject data) {
        // The count is raised only for a key not already stored. The write is applied before put
        // returns, in async mode too, so a get right after it sees the data.
        if (!has(key)) {
            entryCount.incrementAndGet();
        }
        putToRocks(key, data.toString());
    }
    
    @Override
    public void putAsync(String key, JSONObject data) {
    	// In async mode putAsync returns before the data is stored, so an immediate get may not see it.
    	if(AgProps.USE_CACHE_ASYNC) {
    		cacheWriterService.submit(() -> {
    			putToRocks(key, data.toString());
    		});
    	} else {
    		putToRocks(key, data.toString());
    	}
	}
    
    /**
     * Write failures are logged, not thrown, so callers of put and putAsync are not told when data
     * was not stored.
     */
    private void putToRocks(String key, String value) {
    	try {
    		rocksStore.rocksDB().put(cacheCFH, writeOptions, key.getBytes(), value.getBytes());
    		LOGGER.info("Cache [" +  cache_name + "] entry added/updated: key=" + key + ", total entries=" + entryCount.get());
    	} catch (RocksDBException e) {
    		LOGGER.exception(e, "Error writing to cache: " + cache_name);
    	}
    }

    @Override
    public synchronized void remove(String key) {
    	// In async mode the existence check runs later on the writer thread, so the count is
    	// lowered only if the key is still present when the task runs.
    	if(AgProps.USE_CACHE_ASYNC) {
    		cacheWriterService.submit(() -> {
    			if (has(key)) {
        			deleteFromRocks(key);
    			}
    		});
    	} else {
    		if (has(key)) {
    			deleteFromRocks(key);
    		}
    	}
    }
    
    private void deleteFromRocks(String key) {
    	try {
            rocksStore.rocksDB().delete(cacheCFH, writeOptions, key.getBytes());
            // The count drops only after the delete succeeds.
            entryCount.decrementAndGet();
            LOGGER.info("Cache [" + cache_name + "] entry removed: key=" + key + ", total entries=" + entryCount.get());
    	} catch (RocksDBException e) {
            LOGGER.exception(e, "Error removing from cache: " + cache_name);
    	}
    }
}
