/*
 * Keeps the process-wide map from connection name to DatabaseConnection, holding both connections
 * read from a file location and implicit connections keyed by a quoted URL. Setting the location
 * or key first drops the connections tied to the old location. It then reloads from the current
 * location through a StorageManager built with the key's ReferenceWorker. Lookups by name create
 * implicit connections on demand, and lookups by Connection scan for the entry that owns it.
 */
package oracle.dbtools.plusplus.connections.db;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.connections.Location;
import oracle.dbtools.connections.Storage;
import oracle.dbtools.connections.StorageException;
import oracle.dbtools.connections.StorageManager;
import oracle.dbtools.connections.db.DatabaseProvider;
import oracle.dbtools.connections.db.DatabaseProviderStorageFactory;
import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.util.Logger;

/**
 * The DatabaseConnectionStore is a singleton that provides access
 * to database connections by name
 * 
 */
final class DatabaseConnectionStore implements ConnectionStoreBridge
{
	/**
	 * Sentinel meaning no key; isKeySet compares against it by identity.
	 */
	private static final ReferenceWorker NULL_WORKER = ReferenceWorker.createNullWorker();
	
	/**
	 * Keys for which hasLength is false get the shared NULL_WORKER, so isKeySet then reports no
	 * key.
	 */
	private static ReferenceWorker createWorker(String key)
	{
		return ModelUtil.hasLength(key) ? ReferenceWorker.createDefaultWorker(key) : NULL_WORKER;
	}
	
	/**
	 * The instance is built the first time getInstance loads this holder class.
	 */
	private static final class Holder
	{
		private static final DatabaseConnectionStore INSTANCE = new DatabaseConnectionStore();
	}
	
	public static DatabaseConnectionStore getInstance()
	{
		return Holder.INSTANCE;
	}

	private final Map<String,DatabaseConnection> namedConnections = new HashMap<>();
	private Location loc;
	private ReferenceWorker worker = NULL_WORKER;

	/**
	 * The old location's connections go before loc changes; if loading then throws, the new
	 * location stays set and the old connections stay removed.
	 */
	void setConnectionFile(Location loc) throws StorageException
	{
		removeConnections(this.loc);
		this.loc = loc;
		loadConnections();
	}
	void setKey(String key) throws StorageException
	{
		removeConnections(loc);
		worker = createWorker(key);
		loadConnections();
	}
	boolean isKeySet()
	{
		return worker != NULL_WORKER;
	}

	public Location getConnectionStoreLocation()
	{
		return loc;
	}

	/**
	 * Compares locations by identity. This works because loadConnections hands the same loc object
	 * to each NamedConnection; implicit connections have a null location and are never removed
	 * here.
	 */
	private void removeConnections(Location oldLoc)
	{
		if( oldLoc != null)
		{
			namedConnections.values().removeIf(dbc -> (oldLoc == dbc.getConnectionLocation()));
		}
	}

	private void loadConnections() throws StorageException
	{
		if( loc != null )
		{
			StorageManager mgr = StorageManager.builder()
					.location(loc)
					.addEnvValue(ReferenceWorker.KEY, worker)
					.build();
			Storage<DatabaseProvider> storage = mgr.getStorage("jdbc");
			DatabaseProviderStorageFactory factory = new DatabaseProviderStorageFactory();

			List<DatabaseProvider> providers = new ArrayList<>();
			// Each connection is read on its own, so one that fails is logged and skipped without
			// stopping the load.
			for(String name : storage.listConnections())
			{
				try
				{
					DatabaseProvider provider = storage.getConnection(name,factory);
					providers.add(provider);
				}
				catch(StorageException e)
				{
					Logger.severe(DatabaseConnectionStore.class, e);
				}
			}
			// Entries are added only after all reads finish, and a put replaces any entry of the
			// same name.
			for( DatabaseProvider provider : providers )
			{
				namedConnections.put(provider.getName(), new NamedConnection(provider,loc));
			}
		}
	}

	Collection<String> listConnections(boolean includeImplicit)
	{
		return listConnections( entry -> {
			DatabaseConnection conn = entry.getValue();
			return includeImplicit || conn.getConnectionLocation() != null;
		});
	}
	
	Collection<String> listConnections(boolean includeImplicit, String type)
	{
		return listConnections( entry -> {
			DatabaseConnection conn = entry.getValue();
			return (includeImplicit || conn.getConnectionLocation() != null)
					&&
					(type == null || type.equals(conn.getType()) );
		});
	}
	
	/**
	 * Returns a new list in HashMap iteration order, which is not sorted.
	 */
	Collection<String> listConnections(Predicate<Map.Entry<String,DatabaseConnection>> checker)
	{
		return namedConnections.entrySet()
			.stream()
			.filter(checker)
			.map(Map.Entry::getKey)
			.collect(Collectors.toList());
	}

	DatabaseConnection lookupConnection(String name)
	{
		DatabaseConnection result = namedConnections.get(name);
		// Only a quoted name that is not already in the map becomes an implicit connection. For
		// example, "jdbc:x" is stripped to jdbc:x and cached under the quoted text, so later
		// lookups find it directly.
		if( result == null && name.startsWith("\"") )
		{
			String url = strip(name,'"');
			ConnectionDetails details = new ConnectionDetails(url);
			result = new ImplicitConnection(details);
			namedConnections.put(name,result);
		}
		return result;
	}
	
	/**
	 * Returns the first entry whose matchConnection accepts conn, or null when none does.
	 */
	DatabaseConnection lookupConnection(Connection conn)
	{
		DatabaseConnection result = null;
		for(DatabaseConnection db : namedConnections.values() )
		{
			if(db.matchConnection(conn))
			{
				result = db;
				break;
			}
		}
		return result;
	}
	private static String strip(String connStr, char stripChar)
	{
		connStr = connStr.trim();
		// Strips one pair only when both ends match and the trimmed string has at least two
		// characters; a lone quote is returned as it is.
		if( connStr.length() > 1 && connStr.charAt(0) == stripChar && connStr.charAt( connStr.length()-1 ) == stripChar )
		{
			return connStr.substring(1,connStr.length() - 1);
		}
		else
		{
			return connStr;
		}
	}
	
	@Override
	public void addConnection(ConnectionDetails cd)
	{
		DatabaseConnection conn = new ImplicitConnection(cd);
		final String name = conn.getName();
		
		if( namedConnections.containsKey(name) )
		{
			namedConnections.remove(name);
		}
		namedConnections.put(name,conn);
	}
	
	/**
	 * Only quoted, implicit names can be removed; a stored connection name gives false.
	 */
	@Override
	public boolean removeConnection(String name)
	{
		return name.startsWith("\"") && namedConnections.remove(name) != null;
	}
}
