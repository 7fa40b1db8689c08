/*
 * Builds Oracle thin URLs from hostname, port and serviceName. It differs from the default creator
 * only in how the URL is found; user, password and opening are inherited.
 */
package oracle.dbtools.connections.db.ora;

import java.sql.SQLException;

import oracle.dbtools.connections.db.ConnectionCreator;
import oracle.dbtools.connections.db.DatabaseProvider;
import oracle.dbtools.connections.db.DefaultConnectionCreator;

/**
 * Opens Oracle connections: a provider without url is reached at
 * {@code jdbc:oracle:thin:@//<hostname>:<port>/<serviceName>}.
 */
public class OracleConnectionCreator extends DefaultConnectionCreator {
    private OracleConnectionCreator() {
    }

    public static ConnectionCreator newInstance() {
        return new OracleConnectionCreator();
    }

    @Override
    public String getConnectionURL(DatabaseProvider provider) throws SQLException {
        String host = provider.getProperty("hostname");
        // An explicit url wins. With no hostname either, the parent reports the missing url.
        if (provider.getProperty("url") != null || host == null) {
            return super.getConnectionURL(provider);
        }
        // port defaults to 1521. For example, hostname db1, no port and serviceName orclpdb give
        // jdbc:oracle:thin:@//db1:1521/orclpdb.
        return "jdbc:oracle:thin:@//" + host + ":" + provider.getProperties().getProperty("port", "1521") + "/"
                + provider.getProperty("serviceName");
    }
}
