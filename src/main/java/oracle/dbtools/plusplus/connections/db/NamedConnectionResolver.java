/*
 * Answers resolver queries by name or by Connection from a DatabaseConnectionStore. When a lookup
 * finds nothing, it uses the UNKNOWN_CONNECTION null object, so queries return null, false or
 * empty properties instead of failing. getUniqueConnectionImpl is the exception and throws an
 * SQLException. Looking up a quoted name also registers an implicit connection in the store.
 */
package oracle.dbtools.plusplus.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.db.ConnectionResolverImplementation;

public final class NamedConnectionResolver implements ConnectionResolverImplementation
{
	private final DatabaseConnectionStore store;
	/**
	 * Stands in for a missing connection: getters give null and type checks false, while the
	 * methods that must produce a connection or URL throw an SQLException.
	 */
	private static final DatabaseConnection UNKNOWN_CONNECTION = new DatabaseConnection()
	{
		
		@Override
		public Connection getConnection(boolean create)
		{
			return null;
		}
		
		@Override
		public boolean matchConnection(Connection c)
		{
			return false;
		}
		
		@Override
		public String getName()
		{
			return null;
		}
		
		@Override
		public String getType()
		{
			return null;
		}
		
		@Override
		public boolean isOracle()
		{
			return false;
		}
		
		@Override
		public boolean isTimesTen()
		{
			return false;
		}

		@Override
		public Properties getConnectionInfo()
		{
			return new Properties();
		}

		@Override
		public Connection getUniqueConnection() throws SQLException
		{
			throw new SQLException("Unknown connection");
		}

		@Override
		public String getURL() throws SQLException
		{
			throw new SQLException("Unknown connection");
		}
	};

	NamedConnectionResolver(DatabaseConnectionStore store)
	{
		this.store = store;
	}

	/**
	 * Returns null for an unknown name; with create false it returns only a connection that is
	 * already open.
	 */
	@Override
	public Connection getConnectionImpl(String name, boolean create) throws Exception {
		DatabaseConnection db = lookupNamedConnection(name);
		return db.getConnection(create);
	}

	@Override
	public String getConnectionNameImpl(Connection c) {
		DatabaseConnection db = lookupNamedConnection(c);
		return db.getName();
	}

	/**
	 * Only connections from the store location are named; implicit URL connections are left out.
	 */
	@Override
	public String[] getConnNamesImpl()
	{
		return store.listConnections(false).toArray(new String[0]);
	}

	@Override
	public Properties getConnectionInfoImpl(String name)
	{
		DatabaseConnection db = lookupNamedConnection(name);
		return db.getConnectionInfo();
	}

	@Override
	public boolean isOracleImpl(Connection c) {
		DatabaseConnection db = lookupNamedConnection(c);
		return db.isOracle();
	}

	@Override
	public boolean isTimesTenImpl(Connection c) {
		DatabaseConnection db = lookupNamedConnection(c);
		return db.isTimesTen();
	}

	@Override
	public String getConnectionTypeImpl(Connection c) {
		DatabaseConnection db = lookupNamedConnection(c);
		return db.getType();
	}

	/**
	 * Names are returned unchanged.
	 */
	@Override
	public String getQualifiedName(String name) {
		return name;
	}
	
	@Override
	public Connection getUniqueConnectionImpl(String name) throws Exception
	{
		DatabaseConnection db = lookupNamedConnection(name);
		return db.getUniqueConnection();
	}

	private DatabaseConnection lookupNamedConnection(String name)
	{
		DatabaseConnection result = store.lookupConnection(name);
		return result != null ? result : UNKNOWN_CONNECTION;
	}
	
	private DatabaseConnection lookupNamedConnection(Connection conn)
	{
		DatabaseConnection result = store.lookupConnection(conn);
		return result != null ? result : UNKNOWN_CONNECTION;
	}
}
