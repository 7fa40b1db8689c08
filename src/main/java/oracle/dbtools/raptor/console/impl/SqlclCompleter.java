/*
 * Fills JLine completion candidates for the console line. The first word is offered from every
 * registered command word. After SHOW, the aliases of the show commands that the context does not
 * disable are offered. Other positions get no candidates.
 */
package oracle.dbtools.raptor.console.impl;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

/**
 * Completes the first word from the registered commands, and the word after SHOW from the SHOW aliases.
 */
public class SqlclCompleter implements Completer {
    private final ScriptRunnerContext scriptRunnerContext;

    public SqlclCompleter(ScriptRunnerContext scriptRunnerContext) {
        this.scriptRunnerContext = scriptRunnerContext;
    }

    @Override
    public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
        CommandRegistry registry = CommandRegistry.getInstance();
        // Offers the first words upper-case and in sorted order, because getCommandWords returns a
        // TreeSet.
        if (line.wordIndex() == 0) {
            for (String word : registry.getCommandWords()) {
                candidates.add(new Candidate(word));
            }
        } else if (line.wordIndex() == 1 && line.words().get(0).equalsIgnoreCase("show")) {
            for (CommandListener listener : registry.getListeners()) {
                // as SHOW itself, leave out what the restrict level disables
                if (listener instanceof IShowCommand
                        && (scriptRunnerContext == null || !scriptRunnerContext.isDisabled(listener))) {
                    for (String alias : ((IShowCommand) listener).getShowAliases()) {
                        // Aliases are offered upper-case, whatever case they are declared in.
                        candidates.add(new Candidate(alias.toUpperCase()));
                    }
                }
            }
        }
    }
}
