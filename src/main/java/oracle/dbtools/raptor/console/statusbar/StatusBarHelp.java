/*
 * Gives static access to the strings of the StatusBarHelp resource bundle through one eagerly
 * created instance, which loads the bundle with this class's loader.
 */
package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.utils.MessagesBase;

public class StatusBarHelp extends MessagesBase
{
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.console.statusbar.StatusBarHelp";
	private static final StatusBarHelp INSTANCE = new StatusBarHelp();

	private StatusBarHelp()
	{
		super(BUNDLE_NAME, StatusBarHelp.class.getClassLoader());
	}

	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}
}
