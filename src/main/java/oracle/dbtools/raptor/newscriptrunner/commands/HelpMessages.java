/*
 * Reads texts from the HelpMessages resource bundle through a single shared instance loaded with
 * this class's class loader. A missing key yields the key between exclamation marks.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.utils.MessagesBase;

public class HelpMessages extends MessagesBase
{
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages";
	private static final HelpMessages INSTANCE = new HelpMessages();

	private HelpMessages()
	{
		super(BUNDLE_NAME, HelpMessages.class.getClassLoader());
	}

	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}
}
