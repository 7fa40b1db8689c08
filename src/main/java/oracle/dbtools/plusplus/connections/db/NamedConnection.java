/*
 * Represents a connection read from the connection store, tied to the Location it came from and
 * backed by a DatabaseProvider. getConnection opens and caches one connection on first request,
 * and matchConnection compares against that cached one. getUniqueConnection asks the provider for
 * a new connection on each call and does not cache it.
 */
package oracle.dbtools.plusplus.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.connections.Location;
import oracle.dbtools.connections.db.ConnectionCreator;
import oracle.dbtools.connections.db.DatabaseProvider;
import oracle.dbtools.connections.db.DefaultConnectionCreator;
import oracle.dbtools.util.Logger;

class NamedConnection implements DatabaseConnection
{
	private final String name;
	private final DatabaseProvider provider;
	private final Location location;
	private final ConnectionCreator cc;
	/**
	 * Null until getConnection is called with create set to true.
	 */
	private Connection connection;

	NamedConnection(DatabaseProvider provider, Location location)
	{
		this.name = provider.getName();
		this.provider = provider;
		this.location = location;
		ConnectionCreator creator = null;
		
		// When getCreator throws, the error is logged and the default creator is used, so
		// construction does not fail.
		try
		{
			creator = DatabaseProvider.getCreator(provider);
		}
		catch(SQLException ex)
		{
			Logger.severe( NamedConnection.class, ex );
		}
		cc = creator != null ? creator : DefaultConnectionCreator.getInstance();
	}
	
	@Override
	public Connection getConnection(boolean create) throws SQLException
	{
		if( connection == null && create )
		{
			connection = provider.getConnection();
		}
		return connection;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getType()
	{
		// Read from a provider property; the store's type filter compares against this value
		// exactly.
		return provider.getProperty("RaptorConnectionType");
	}
	
	@Override
	public Properties getConnectionInfo()
	{
		return provider.getProperties();
	}

	@Override
	public Connection getUniqueConnection() throws SQLException
	{
		return provider.getConnection();
	}

	@Override
	public Location getConnectionLocation()
	{
		// The store compares this by identity to remove the connection when its location is
		// replaced.
		return location;
	}

	@Override
	public boolean matchConnection(Connection c)
	{
		return c == connection;
	}

	@Override
	public String getURL() throws SQLException
	{
		return provider.getConnectionURL();
	}
}
