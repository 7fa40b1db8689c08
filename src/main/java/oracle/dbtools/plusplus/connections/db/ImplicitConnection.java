/*
 * Wraps ConnectionDetails built from a URL as a connection with no stored location. It is named by
 * the URL in double quotes, which matches the keys the store uses for implicit connections. Its
 * type comes from mapping the details type through typeMap.
 */
package oracle.dbtools.plusplus.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.db.ConnectionDetails;

final class ImplicitConnection implements DatabaseConnection
{
	/**
	 * Maps the type reported by ConnectionDetails to a connection type name; getType turns a null
	 * or unmapped value into Generic.
	 */
	private static Map<String,String> typeMap = new HashMap<>();
	static
	{
		typeMap.put("jdbc:oracle:thin:", "Oracle");
		typeMap.put("jdbc:oracle:oci:", "Oracle");
		typeMap.put("jdbc:oracle:oci8:", "Oracle");
		typeMap.put("jdbc:oracle:orest:", "Oracle");
		typeMap.put("jdbc:oracle:orest", "Oracle");
		typeMap.put("http:", "Oracle");
		typeMap.put("https:", "Oracle");
	}
	
	private final String name;
	private final ConnectionDetails details;
	
	ImplicitConnection(ConnectionDetails details)
	{
		final String url = details.getUrl();
		name = '"' + url + '"';
		this.details = details;
	}
	
	@Override
	public Connection getConnection(boolean create) throws SQLException
	{
		return details.getConn(create);
	}
	
	@Override
	public boolean matchConnection(Connection c)
	{
		// Passing false means matching never opens a connection.
		return c == details.getConn(false);
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getType()
	{
		String type = details.getType(),
			   connType = type != null ? typeMap.get(type) : null;
		return connType != null ? connType : "Generic";
	}

	@Override
	public Properties getConnectionInfo()
	{
		return new Properties();
	}

	/**
	 * Asks a new ConnectionDetails built from details for the connection, rather than the details
	 * object that getConnection uses.
	 */
	@Override
	public Connection getUniqueConnection()
	{
		ConnectionDetails clone = new ConnectionDetails(details);
		return clone.getConn(true);
	}

	@Override
	public String getURL()
	{
		return details.getUrl();
	}
}
