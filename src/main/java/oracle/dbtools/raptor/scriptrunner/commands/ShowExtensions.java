/*
 * Lists the SQLcl extension services returned by SQLCLServices for a SHOW command. handleShow
 * passes to doShowExtensions, which walks the service iterator, formats each service into a
 * fixed-width name, version and description line with padRight, and writes a header and the
 * distinct lines to the script context. The CommandListener event hooks do nothing.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.SQLCLServices;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

public class ShowExtensions extends CommandListener implements IShowCommand {
	/**
	 * Accepted spellings of the show keyword, from the full word down to the prefix EXT;
	 * getShowAliases returns this array.
	 */
	private static final String[] EXTENTIONS = {"EXTENSIONS", "EXTENSION" , "EXTENSIO" , "EXTENSI" , "EXTENS" , "EXTEN" , "EXTE" , "EXT"};

	public ShowExtensions() {
	}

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
		return EXTENTIONS;
	}

	private void doShowExtensions(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if (ctx == null) return;
		String header = "SQLcl Extensions\n--------------------\nName                    Version      Description\n-----------------------------------------------------------------\n";
		Iterator<SQLCLService> services = SQLCLServices.getInstance().getIterator();
		//write the header only if there are some extensions exists 
		if (services.hasNext()) {
			ctx.write(header);
		}
		String lineFormat = "{0} {1} {2}\n";
		ArrayList<String> feedback = new ArrayList<String>();
		while (services.hasNext()) {
			// Name is padded to 23 columns and version to 12, and the pattern adds a space after
			// each, so descriptions start after 37 characters; a longer value is not cut and
			// shifts the rest of the line.
			SQLCLService service = services.next();
			//do some formatting
			String next = MessageFormat.format(lineFormat, padRight(service.getExtensionName(), 23),
					padRight(service.getExtensionVersion(), 12), service.getExtensionDescription());
			// Skips a line identical to one already collected, so services with the same name,
			// version and description print once.
			if (!feedback.contains(next)) {
				feedback.add(next);
			}
		}
		if (feedback.size() > 0) {
			// remove duplicates
			Set<String> set = new HashSet<String>(feedback);
			// Copying through the HashSet leaves the list in hash order, so lines are written in
			// that order rather than the order the services arrived.
			feedback.clear();
			feedback.addAll(set);
			for (String line : feedback) { 
				ctx.write(line);
			}
		}

	}

	/**
	 * Utility method to pad text
	 * @param s text to pad
	 * @param n width to pad the text to
	 * @return formated text
	 */
	public String padRight(String s, int n) {
		// Left-justifies s in a field of n characters, e.g. padRight("abc", 5) gives "abc  ";
		// longer text comes back whole.
		return String.format("%-" + n + "s", s);
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		doShowExtensions(conn, ctx, cmd);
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

}
