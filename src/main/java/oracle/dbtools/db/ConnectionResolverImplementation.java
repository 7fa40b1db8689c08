package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Properties;

/**
 * Finds connections by name and tells about them.
 */
public interface ConnectionResolverImplementation {
    Connection getConnectionImpl(String name, boolean create) throws Exception;

    String getConnectionNameImpl(Connection c);

    String[] getConnNamesImpl();

    Properties getConnectionInfoImpl(String name);

    boolean isOracleImpl(Connection c);

    boolean isTimesTenImpl(Connection c);

    String getConnectionTypeImpl(Connection c);

    String getQualifiedName(String name);

    /**
     * @return a new connection of that name, apart from the one getConnectionImpl keeps
     */
    Connection getUniqueConnectionImpl(String name) throws Exception;
}
