/*
 * Opens a provider's connection with plain JDBC: the url property is the address, and only user
 * and password go to the driver. DatabaseProvider.getCreator returns the shared instance when a
 * provider names no driver, and subclasses may change how the URL is found.
 */
package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.connections.Messages;

/**
 * Opens a provider's url with its user and password through DriverManager.
 */
public class DefaultConnectionCreator implements ConnectionCreator {
    private static final DefaultConnectionCreator INSTANCE = new DefaultConnectionCreator();

    protected DefaultConnectionCreator() {
    }

    public static ConnectionCreator getInstance() {
        return INSTANCE;
    }

    @Override
    public String getConnectionURL(DatabaseProvider provider) throws SQLException {
        String url = provider.getProperty("url");
        // Without a url there is nothing to open, so the provider's name goes into the error.
        if (url == null) {
            throw new SQLException(Messages.format("NO_URL", provider.getName()));
        }
        return url;
    }

    @Override
    public Connection getConnection(DatabaseProvider provider) throws SQLException {
        Properties info = new Properties();
        // Only keys that are set are copied, because Properties.setProperty rejects a null value.
        // Other provider properties are not passed to the driver.
        for (String key : new String[] { "user", "password" }) {
            if (provider.getProperty(key) != null) {
                info.setProperty(key, provider.getProperty(key));
            }
        }
        // getConnectionURL is called on this, so a subclass's URL is used here too.
        return DriverManager.getConnection(getConnectionURL(provider), info);
    }
}
