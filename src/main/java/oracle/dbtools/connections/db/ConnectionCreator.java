package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens the connections of providers of one kind.
 */
public interface ConnectionCreator {
    String getConnectionURL(DatabaseProvider provider) throws SQLException;

    Connection getConnection(DatabaseProvider provider) throws SQLException;
}
