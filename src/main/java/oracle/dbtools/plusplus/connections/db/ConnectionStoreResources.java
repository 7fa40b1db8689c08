/*
 * Gives static access to localized strings, images, icons and integers from one message bundle.
 * Each call delegates to a single MessagesBase instance, created eagerly and loaded with this
 * class's class loader. The string constants are bundle keys, each equal to its own name.
 */
package oracle.dbtools.plusplus.connections.db;

import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class ConnectionStoreResources extends MessagesBase
{
	public static final String ERROR_BAD_KEY = "ERROR_BAD_KEY";
	public static final String ERROR_INVALID_OPTION = "ERROR_INVALID_OPTION";
	public static final String KEY_STATUS_SET = "KEY_STATUS_SET";
	public static final String LOCATION_NOT_SET = "LOCATION_NOT_SET";
	public static final String ERROR_UNSETTING_LOCATION = "ERROR_UNSETTING_LOCATION";
	public static final String ERROR_UNSETTING_KEY = "ERROR_UNSETTING_KEY";
	public static final String LOCATION_ERROR_INVALID = "LOCATION_ERROR_INVALID";
	public static final String STATUS_LOCATION = "STATUS_LOCATION";
	public static final String KEY_STATUS_UNSET = "KEY_STATUS_UNSET";
	public static final String LOCATION_ERR_MISSING = "LOCATION_ERR_MISSING";
	public static final String LOCATION_UNSET = "LOCATION_UNSET";
	public static final String KNOWN_CONNECTIONS = "KNOWN_CONNECTIONS";
	public static final String KEY_UNSET = "KEY_UNSET";
	public static final String COMMAND_USAGE = "COMMAND_USAGE";

	private static final String BUNDLE_NAME = "oracle.dbtools.plusplus.connections.db.ConnectionStoreResources";
	/**
	 * Created during class initialization, so every static method reads the same bundle.
	 */
	private static final ConnectionStoreResources INSTANCE = new ConnectionStoreResources();

	private ConnectionStoreResources()
	{
		super(BUNDLE_NAME, ConnectionStoreResources.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.getResourceBundle();
	}

	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Same result as getString.
	 */
	public static String get(String key)
	{
		return getString(key);
	}

	public static Image getImage(String key)
	{
		return INSTANCE.getImageImpl(key);
	}

	/**
	 * Hands key and arguments to formatImpl to fill the message's placeholders, which the command
	 * uses for paths, counts and exception text.
	 */
	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	public static Icon getIcon(String key)
	{
		return INSTANCE.getIconImpl(key);
	}

	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}
}
