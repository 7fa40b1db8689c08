package oracle.dbtools.plusplus.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.connections.Location;

/**
 * The DatabaseConnection interface represents a connection
 * that has a name which can be used to obtain a connection resource.
 * 
 * This name can be the name of a stored connection or an implicit
 * connection URL.
 * 
 */
interface DatabaseConnection
{
	Connection getConnection(boolean create) throws SQLException;
	boolean matchConnection(Connection c);
	String getName();
	String getType();
	
	/**
	 * Exact, case-sensitive comparison, so a null type gives false.
	 */
	default boolean isOracle()
	{
		return "Oracle".equals(getType());
	}
	
	default boolean isTimesTen()
	{
		return "TimesTen".equals(getType());
	}
	
	/**
	 * Null means the connection came from no store file; listConnections(false) relies on this to
	 * leave such connections out.
	 */
	default Location getConnectionLocation()
	{
		return null;
	}
	
	Properties getConnectionInfo();
	String getURL() throws SQLException;
	Connection getUniqueConnection() throws SQLException;
}
