/*
 * Runs the CONNECTIONS (or CONNS) script command, which points the shared DatabaseConnectionStore
 * at a connection file, sets or clears its key, and reports status, lists, shows and tests the
 * connections it holds. handleEvent splits the command text into at most three words and matches
 * the first word against the aliases. It then dispatches the second word, case-insensitively,
 * through a static table of handlers. A bare command prints usage, an unknown word prints an
 * invalid-option message, and every handler gets the same singleton store and writes its output to
 * the script context.
 */
package oracle.dbtools.plusplus.connections.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.connections.Location;
import oracle.dbtools.connections.StorageException;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * The ConnectionStoreCommand class implements commands to configure the
 * location and key of the connection store, and to list, show and test
 * the connections it holds.
 * 
 */
@Restricted(level=Restricted.Level.R4)
public class ConnectionStoreCommand extends CommandListener implements IShowCommand, IHelp
{
	public static final String COMMAND_NAME="CONNECTIONS";
	/**
	 * Matched case-insensitively by checkForMatch, and also returned as the SHOW aliases.
	 */
	private static final String[] ALIASES= {COMMAND_NAME, "CONNS"};

	@Override
	public String getCommand()
	{
		return COMMAND_NAME;
	}

	@Override
	public String getHelp()
	{
		return ConnectionStoreResources.getString(ConnectionStoreResources.COMMAND_USAGE);
	}
	
	@Override
	public boolean isSqlPlus()
	{
		return false;
	}
	
	private static interface SubCommand
	{
		void handleSubcommand(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts);
	}
	
	/**
	 * Keys are upper-case sub-command words; the static block below fills the map once and it is
	 * only read afterwards.
	 */
	private static final Map<String, SubCommand> subcommands = new HashMap<>();
	/**
	 * Only reached from handleEvent when there are at least two words, so parts[1] is always
	 * present.
	 */
	private static final SubCommand UNKNOWN = (store, ctx, parts) -> ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.ERROR_INVALID_OPTION,parts[1]));
	
	static
	{
		subcommands.put("LOCATION", ConnectionStoreCommand::handleLocationOption);
		subcommands.put("KEY", ConnectionStoreCommand::handleKeyOption);
		subcommands.put("STATUS", ConnectionStoreCommand::handleStatusOption);
		subcommands.put("LIST", ConnectionStoreCommand::handleListOption);
		subcommands.put("SHOW", ConnectionStoreCommand::handleShowOption);
		subcommands.put("TEST", ConnectionStoreCommand::handleTestOption);
	}

	private static boolean checkForMatch(String s)
	{
		boolean match = false;
		for(String opt : ALIASES)
		{
			if( opt.equalsIgnoreCase(s) )
			{
				match = true;
				break;
			}
		}
		return match;
	}

	/**
	 * Upper-casing lets list, List and LIST all reach the LIST handler; a word missing from the
	 * table gets UNKNOWN, never null.
	 */
	private static SubCommand getCommand(String s)
	{
		String cmdname = s.toUpperCase();
		SubCommand result = subcommands.get(cmdname);
		return result != null ? result : UNKNOWN;
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
	{
		boolean match = false;
		// The limit of 3 keeps everything after the second word, spaces included, in parts[2]; for
		// example conns location my dir/c.json gives conns, location and my dir/c.json.
		String[] parts = cmd.getSQLOrig().split("\\s+", 3);
		if( parts.length >= 1 && checkForMatch(parts[0]))
		{
			match = true;
			// A bare command prints usage but still counts as handled.
			if( parts.length == 1 )
			{
				ctx.writeln(getHelp());
			}
			else
			{
				DatabaseConnectionStore store = DatabaseConnectionStore.getInstance();
				String subcmdstring = parts[1];
				SubCommand subcmd = getCommand(subcmdstring);
				subcmd.handleSubcommand(store, ctx, parts);
			}
		}
	    return match;
	}
	
	/**
	 * With no argument the location is cleared, which drops the connections loaded from it. With a
	 * path, the path is resolved against the context. A missing file is reported but still set as
	 * the location, and an unresolvable path or a storage failure reports the location as invalid.
	 */
	private static void handleLocationOption(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts)
	{
		if( parts.length <= 2 )
		{
			try
			{
				store.setConnectionFile(null);
				ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.LOCATION_UNSET));
			}
			catch(StorageException ex)
			{
				ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.ERROR_UNSETTING_LOCATION,ex.getLocalizedMessage()));
			}
		}
		else
		{
			final String path = parts[2];
			Path p = FileUtils.getFilePath(ctx, path);
			if( p != null )
			{
				Location loc = Location.createFileLocation(p);
				try
				{
					// The warning is printed before the store changes, so it appears even when
					// setConnectionFile then throws.
					if( !loc.exists() )
					{
						ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.LOCATION_ERR_MISSING, p));
					}
					store.setConnectionFile(loc);
				}
				catch(StorageException e)
				{
					ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.LOCATION_ERROR_INVALID, p));
				}
			}
			else
			{
				ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.LOCATION_ERROR_INVALID, path));
			}
		}
	}
	
	/**
	 * Setting or clearing the key makes the store drop and reload its connections from the current
	 * location with the new key; a failure shows only a fixed bad-key message, without the
	 * exception text.
	 */
	private static void handleKeyOption(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts)
	{
		if( parts.length <= 2 )
		{
			try
			{
				store.setKey(null);
				ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.KEY_UNSET));
			}
			catch(StorageException e)
			{
				ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.ERROR_UNSETTING_KEY, e.getLocalizedMessage()));
			}
		}
		else
		{
			final String key = parts[2];
			try
			{
				store.setKey(key);
			}
			catch(StorageException e)
			{
				ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.ERROR_BAD_KEY));
			}
		}
	}
	
	private static void handleStatusOption(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts)
	{
		Location loc = store.getConnectionStoreLocation();
		boolean hasKey = store.isKeySet();
		if( loc != null )
		{
			// Counts only connections loaded from the location; implicit URL connections are
			// excluded.
			Collection<String> names = store.listConnections(false);
			ctx.writeln(ConnectionStoreResources.format(ConnectionStoreResources.STATUS_LOCATION, loc, names.size()));
		}
		else
		{
			ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.LOCATION_NOT_SET));
		}
		ctx.writeln(ConnectionStoreResources.getString(hasKey ? ConnectionStoreResources.KEY_STATUS_SET : ConnectionStoreResources.KEY_STATUS_UNSET));
	}

	/**
	 * An optional third word filters by an exact, case-sensitive match against getType; implicit
	 * connections are never listed.
	 */
	private static void handleListOption(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts)
	{
		final Collection<String> names;

		if( parts.length <= 2 )
		{
			names = store.listConnections(false);
		}
		else
		{
			names = store.listConnections(false, parts[2]);
		}
		ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.KNOWN_CONNECTIONS));
		names.forEach(ctx::writeln);
	}

	private static void handleShowOption(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts)
	{
		// Requires a name after SHOW; because of the split limit, a name with spaces still arrives
		// whole in parts[2].
		if( parts.length != 3 )
		{
			ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.COMMAND_USAGE));
			return;
		}
		String cName = parts[2];
		// A quoted name that is not yet known is turned into an implicit connection and kept in
		// the store, so SHOW can register it as a side effect.
		DatabaseConnection conn = store.lookupConnection(cName);
		if( conn != null )
		{
			try
			{
				ctx.writeln(conn.getURL());
			}
			catch(SQLException ex)
			{
				ctx.writeln(ex.getLocalizedMessage());
			}
		}
		else
		{
			ctx.writeln("Error loading connection " + cName);
		}
	}

	/**
	 * Opens a separate connection through getUniqueConnection rather than the cached one, and
	 * try-with-resources closes it again.
	 */
	private static void handleTestOption(DatabaseConnectionStore store, ScriptRunnerContext ctx, String[] parts)
	{
		if( parts.length != 3 )
		{
			ctx.writeln(ConnectionStoreResources.getString(ConnectionStoreResources.COMMAND_USAGE));
			return;
		}
		String cName = parts[2];
		DatabaseConnection conn = store.lookupConnection(cName);
		if( conn != null )
		{
			long start = System.currentTimeMillis();
			try(Connection c = conn.getUniqueConnection())
			{
				// The time covers only opening the connection, since it is printed before close; a
				// start of 1000 and a now of 1250 prints 250ms.
				ctx.writeln("connection succeeded in " + (System.currentTimeMillis() - start) + "ms");
			}
			catch(SQLException ex)
			{
				ctx.writeln("connection failed: " + ex.getLocalizedMessage());
			}
		}
		else
		{
			ctx.writeln("Error loading connection " + cName);
		}
	}
	
	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
	{
		//do nothing
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
	{
		//do nothing
	}

	@Override
	public String[] getShowAliases()
	{
		return ALIASES;
	}

	@Override
	public boolean handleShow(Connection c, ScriptRunnerContext ctx, ISQLCommand cmd)
	{
		return false;
	}
	
	/**
	 * handleEvent never uses its Connection argument, so the command runs without a database.
	 */
	@Override
	public boolean needsDatabase()
	{
		return false;
	}

	@Override
	public boolean inShowAll()
	{
		return true;
	}
}
