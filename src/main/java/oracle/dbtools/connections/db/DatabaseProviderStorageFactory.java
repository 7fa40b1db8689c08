/*
 * Turns a stored connection's name and properties into a DatabaseProvider; the provider keeps this
 * same Properties object.
 */
package oracle.dbtools.connections.db;

import java.util.Properties;
import java.util.function.BiFunction;

/**
 * Makes the DatabaseProvider of a stored connection.
 */
public class DatabaseProviderStorageFactory implements BiFunction<String, Properties, DatabaseProvider> {
    @Override
    public DatabaseProvider apply(String name, Properties properties) {
        return new DatabaseProvider(name, properties);
    }
}
