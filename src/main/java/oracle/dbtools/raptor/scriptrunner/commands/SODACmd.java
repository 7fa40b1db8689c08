/*
 * Renders text for the SODA command as underlined output by wrapping it in bold and underline ANSI
 * codes, then resetting attributes after it.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.commands.SODACommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

import org.fusesource.jansi.Ansi;

@Restricted(level = Restricted.Level.NONE)
public class SODACmd extends SODACommand
{

	@Override
	public String underLine(String text) {
		return Ansi.ansi().bold().a(Ansi.Attribute.UNDERLINE).format(text).reset().toString();
	}

}
