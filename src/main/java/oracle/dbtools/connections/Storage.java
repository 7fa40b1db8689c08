package oracle.dbtools.connections;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.function.BiFunction;

import oracle.dbtools.connections.security.ReferenceWorker;

/**
 * The connections of one storage of the store (such as "jdbc"), each a set of properties.
 */
public class Storage<T> {
    private final SortedMap<String, Properties> connections;

    Storage(SortedMap<String, Properties> connections) {
        this.connections = connections;
    }

    /**
     * @return the names of the connections, sorted
     */
    public List<String> listConnections() {
        // A copy in the map's sorted order, so callers can change it without touching the store.
        return new ArrayList<String>(connections.keySet());
    }

    /**
     * @param factory makes the connection from its name and properties
     * @throws StorageException when there is no such connection or a value of it is still encrypted (no key)
     */
    public T getConnection(String name, BiFunction<String, Properties, T> factory) throws StorageException {
        Properties stored = connections.get(name);
        if (stored == null) {
            throw new StorageException(Messages.format("NO_CONNECTION", name));
        }
        // Every value is checked before any is handed out; one encrypted value fails the whole
        // connection.
        for (String key : stored.stringPropertyNames()) {
            if (ReferenceWorker.isEncrypted(stored.getProperty(key))) {
                throw new StorageException(Messages.format("ENCRYPTED", name));
            }
        }
        // The factory gets a copy, so what it changes does not reach the stored properties.
        Properties properties = new Properties();
        properties.putAll(stored);
        return factory.apply(name, properties);
    }
}
