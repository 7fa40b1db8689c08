/*
 * Reads texts from the editor Messages resource bundle through a single shared instance loaded
 * with this class's class loader. A missing key yields the key between exclamation marks.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import oracle.dbtools.raptor.utils.MessagesBase;

public class Messages extends MessagesBase
{
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.scriptrunner.commands.editor.Messages";
	private static final Messages INSTANCE = new Messages();

	private Messages()
	{
		super(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}
}
