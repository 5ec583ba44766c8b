// Stand-in for the outside toolkit's RocksDB store (com.zoho.toolkit.rocksdb), written over rocksdbjni.
package com.zoho.toolkit.rocksdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksObject;

/**
 * One open RocksDB database and the handles of its column families, by name.
 */
public class RocksStore {

    static {
        RocksDB.loadLibrary();
    }

    private final String name;
    private final DBOptions dbOptions;
    private final RocksDB db;
    private final Map<String, ColumnFamilyHandle> handles = new HashMap<>();
    /** Options objects kept alive until the database is closed. */
    private final List<RocksObject> options = new ArrayList<>();

    RocksStore(String name, Path folder) throws Exception {
        this.name = name;
        Files.createDirectories(folder);
        List<byte[]> families;
        try (Options listOptions = new Options()) {
            families = RocksDB.listColumnFamilies(listOptions, folder.toString());
        }
        if (families.isEmpty()) {
            families = List.of(RocksDB.DEFAULT_COLUMN_FAMILY);
        }
        List<ColumnFamilyDescriptor> descriptors = new ArrayList<>();
        for (byte[] family : families) {
            ColumnFamilyOptions cfOptions = new ColumnFamilyOptions();
            options.add(cfOptions);
            descriptors.add(new ColumnFamilyDescriptor(family, cfOptions));
        }
        List<ColumnFamilyHandle> opened = new ArrayList<>();
        dbOptions = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
        db = RocksDB.open(dbOptions, folder.toString(), descriptors, opened);
        for (int i = 0; i < families.size(); i++) {
            handles.put(new String(families.get(i)), opened.get(i));
        }
    }

    /**
     * Gives the handle of the named column family; a missing family is created with the options
     * the function makes from default ColumnFamilyOptions.
     */
    public synchronized ColumnFamilyHandle getOrCreateColumnFamilyHandle(String familyName,
            Function<ColumnFamilyOptions, ColumnFamilyOptions> optionsFunction) throws RocksDBException {
        ColumnFamilyHandle handle = handles.get(familyName);
        if (handle == null) {
            ColumnFamilyOptions defaults = new ColumnFamilyOptions();
            ColumnFamilyOptions cfOptions = optionsFunction.apply(defaults);
            options.add(defaults);
            if (cfOptions != defaults) {
                options.add(cfOptions);
            }
            handle = db.createColumnFamily(new ColumnFamilyDescriptor(familyName.getBytes(), cfOptions));
            handles.put(familyName, handle);
        }
        return handle;
    }

    public RocksDB rocksDB() {
        return db;
    }

    /**
     * Closes the handles and the database and removes this store from the manager, so the name
     * can be opened again.
     */
    public synchronized void close() {
        handles.values().forEach(ColumnFamilyHandle::close);
        handles.clear();
        db.close();
        dbOptions.close();
        options.forEach(RocksObject::close);
        options.clear();
        RocksDBManager.getInstance().remove(name, this);
    }
}
