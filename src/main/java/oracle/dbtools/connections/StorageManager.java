package oracle.dbtools.connections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.dbtools.util.Logger;

/**
 * A connection store read from its location. Its keys are {@code <storage>.<connection>.<property>}, such as
 * {@code jdbc.hr.url}.
 */
public class StorageManager {
    private final Map<String, SortedMap<String, Properties>> storages;

    private StorageManager(Map<String, SortedMap<String, Properties>> storages) {
        this.storages = storages;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the connections of the storage; none when the store has no such storage
     */
    public <T> Storage<T> getStorage(String name) {
        return new Storage<T>(storages.getOrDefault(name, Collections.emptySortedMap()));
    }

    public static class Builder {
        private Location location;
        private final Map<String, Object> env = new HashMap<String, Object>();

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        /**
         * @param key such as {@link ReferenceWorker#KEY}, whose value opens the encrypted values
         */
        public Builder addEnvValue(String key, Object value) {
            env.put(key, value);
            return this;
        }

        /**
         * Reads the store. A key that is not {@code <storage>.<connection>.<property>} is skipped.
         * @throws StorageException when the store can't be read, or the worker has a key that does not open a value
         */
        public StorageManager build() throws StorageException {
            Object worker = env.get(ReferenceWorker.KEY);
            ReferenceWorker opener = worker instanceof ReferenceWorker ? (ReferenceWorker) worker
                    : ReferenceWorker.createNullWorker();
            Properties stored = location.load();
            Map<String, SortedMap<String, Properties>> storages = new HashMap<String, SortedMap<String, Properties>>();
            for (String key : stored.stringPropertyNames()) {
                int first = key.indexOf('.');
                int last = key.lastIndexOf('.');
                if (first <= 0 || last <= first + 1 || last == key.length() - 1) {
                    Logger.info(StorageManager.class, Messages.format("BROKEN_LINE", key, location));
                    continue;
                }
                storages.computeIfAbsent(key.substring(0, first), s -> new TreeMap<String, Properties>())
                        .computeIfAbsent(key.substring(first + 1, last), c -> new Properties())
                        .setProperty(key.substring(last + 1), opener.resolve(stored.getProperty(key)));
            }
            return new StorageManager(storages);
        }
    }
}
