/*
 * Prints the console key bindings for a SHOW KEYMAP command, choosing the keymaps by the console's
 * default editor mode. handleShow reads the ConsoleService from the context property
 * "script.runner.jline", asks it for one keymap help map per mode, and printKeyStrokes writes each
 * map as aligned key and description rows. The event hooks are empty.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.util.SortedMap;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

public class ShowKeyMap extends CommandListener implements IShowCommand {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		return false;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public String[] getShowAliases() {
		// Abbreviations of KEYMAP down to four letters.
		return new String[] {"KEYMAP", "KEYMA", "KEYM"};
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// The console service must already be stored under this property; the cast and the
		// getDefaultEditor call rely on it.
		ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
		ConsoleService.Editor editor = consoleService.getDefaultEditor();
		// Emacs mode prints one map and vi mode prints three (command, insert, visual); any other
		// editor value writes nothing but is still reported as handled.
		switch(editor)
		{
			case EMACS:
				ctx.write("Keymap for emacs editor:\n\n");
				// print the keystrokes for emacs mode
				printKeyStrokes(ctx, consoleService.getKeyMapHelp(ConsoleService.KeyMapType.EMACS));
				break;
			case VI:
				// print the keystrokes for vicmd mode
				ctx.write("Keymap for vi editor command mode (vicmd):\n\n");
				printKeyStrokes(ctx, consoleService.getKeyMapHelp(ConsoleService.KeyMapType.VI_COMMAND));
				// print the keystrokes for viins mode
				ctx.write("\nKeymap for vi editor insert mode (viins):\n\n");
				printKeyStrokes(ctx, consoleService.getKeyMapHelp(ConsoleService.KeyMapType.VI_INSERT));
				// print the keystrokes for vivis mode
				ctx.write("\nKeymap for vi editor visual mode:\n\n");
				printKeyStrokes(ctx, consoleService.getKeyMapHelp(ConsoleService.KeyMapType.VISUAL));
				break;
				
		}
		return true;
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return false;
	}
	
	// print the keystrokes
	private void printKeyStrokes(ScriptRunnerContext ctx, SortedMap<String, String> keyHelpMap)
	{
		for ( String keySequence :  keyHelpMap.keySet())
		{
			// Keys come out in the sorted map's key order, each left-justified in 20 columns
			// before its description, e.g. a two-character key is followed by 18 spaces.
			ctx.write(String.format("%1$-20s%2$s\n", keySequence, keyHelpMap.get(keySequence)));
		}
	}
}
