package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.connections.Messages;

/**
 * A stored connection: its name and properties (url, user, password, RaptorConnectionType, driver ...). It is opened
 * by the creator registered under its driver property, else by the default creator.
 */
public class DatabaseProvider {
    private static final Map<String, ConnectionCreator> CREATORS = new ConcurrentHashMap<String, ConnectionCreator>();

    private final String name;
    private final Properties properties;

    public DatabaseProvider(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public static void registerConnectionCreator(String name, ConnectionCreator creator) {
        CREATORS.put(name, creator);
    }

    /**
     * @throws SQLException when the provider names a creator that is not registered
     */
    public static ConnectionCreator getCreator(DatabaseProvider provider) throws SQLException {
        String driver = provider.getProperty("driver");
        if (driver == null) {
            return DefaultConnectionCreator.getInstance();
        }
        ConnectionCreator creator = CREATORS.get(driver);
        if (creator == null) {
            throw new SQLException(Messages.format("NO_CREATOR", driver, provider.getName()));
        }
        return creator;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Properties getProperties() {
        return properties;
    }

    public String getConnectionURL() throws SQLException {
        return getCreator(this).getConnectionURL(this);
    }

    public Connection getConnection() throws SQLException {
        return getCreator(this).getConnection(this);
    }
}
