/*
 * Gives the connection classes their user messages: each key is looked up in one bundle, loaded
 * once by this class's loader, and filled with arguments.
 */
package oracle.dbtools.connections;

import oracle.dbtools.raptor.utils.MessagesBase;

public class Messages extends MessagesBase
{
	private static final String BUNDLE_NAME = "oracle.dbtools.connections.Messages";
	private static final Messages INSTANCE = new Messages();

	private Messages()
	{
		super(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}
}
