/*
 * Maps each command listener to the word sequences that reach it, in registration order. The
 * singleton registers the built-in commands once when it is first requested. getListeners(cmd)
 * matches a statement's leading words against each sequence. getCommandWords and isCommandWord
 * serve completion and ParseUtil's classification.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.plusplus.connections.db.ConnectionStoreCommand;
import oracle.dbtools.raptor.scriptrunner.commands.CSCommand;
import oracle.dbtools.raptor.scriptrunner.commands.CloudStorageCommand;
import oracle.dbtools.raptor.scriptrunner.commands.OCICommand;
import oracle.dbtools.raptor.scriptrunner.commands.SetCloudStorage;
import oracle.dbtools.raptor.scriptrunner.commands.MkStoreCommand;
import oracle.dbtools.raptor.scriptrunner.commands.OraPKICommand;
import oracle.dbtools.raptor.scriptrunner.commands.SODACmd;
import oracle.dbtools.raptor.scriptrunner.commands.SetCodescan;
import oracle.dbtools.raptor.scriptrunner.commands.SetEditor;
import oracle.dbtools.raptor.scriptrunner.commands.SetHighlighting;
import oracle.dbtools.raptor.scriptrunner.commands.SetSqlFormat;
import oracle.dbtools.raptor.scriptrunner.commands.SetStatusBar;
import oracle.dbtools.raptor.scriptrunner.commands.ShowDrivers;
import oracle.dbtools.raptor.scriptrunner.commands.ShowEncoding;
import oracle.dbtools.raptor.scriptrunner.commands.ShowExtensions;
import oracle.dbtools.raptor.scriptrunner.commands.ShowKeyMap;
import oracle.dbtools.raptor.scriptrunner.commands.ShowVersion;
import oracle.dbtools.raptor.scriptrunner.commands.editor.GetCommand;

/**
 * The commands of the script runner, each with the words that reach it.
 */
public class CommandRegistry {
    private static CommandRegistry instance;

    private final Map<CommandListener, List<String[]>> listeners = new LinkedHashMap<CommandListener, List<String[]>>();

    /**
     * Registration runs inside the synchronized call, so no caller sees the instance before its
     * commands are added.
     */
    public static synchronized CommandRegistry getInstance() {
        if (instance == null) {
            instance = new CommandRegistry();
            instance.registerCommands();
        }
        return instance;
    }

    private void registerCommands() {
        register(new SetCodescan(), "SET CODESCAN", "SET CODE");
        register(new SetSqlFormat(), "SET SQLFORMAT");
        register(new ShowDrivers(), "DRIVERS");
        register(new ShowVersion(), "VERSION");
        register(new GetCommand(), "GET");
        register(new ShowExtensions());
        register(new SetEditor(), "SET EDITOR");
        // Matching compares whole words, so each accepted abbreviation has to be listed. For
        // example, "SET HIGHL" matches none of these.
        register(new SetHighlighting(), "SET HIGHLI", "SET HIGHLIG", "SET HIGHLIGH", "SET HIGHLIGHT", "SET HIGHLIGHTI",
                "SET HIGHLIGHTIN", "SET HIGHLIGHTING");
        register(new SetStatusBar(), "SET STATUS", "SET STATUSBAR");
        register(new ShowKeyMap());
        register(new ShowEncoding());
        register(new ConnectionStoreCommand(), "CONNECTIONS", "CONNS");
        register(new CloudStorageCommand(), "CLOUDSTORAGE", "CLOUD_STORAGE");
        register(new CSCommand(), "CS");
        register(new SetCloudStorage(), "SET CLOUDSTORAGE", "SET CS", "SET CLOUD_STORAGE");
        register(new OCICommand(), "OCI");
        register(new MkStoreCommand(), "MKSTORE");
        register(new OraPKICommand(), "ORAPKI");
        register(new SODACmd(), "SODA");
    }

    /**
     * Registers a listener for the statements that start with any of the commands' words; one without commands is
     * reached only through SHOW and HELP.
     */
    public void register(CommandListener listener, String... commands) {
        // Registering the same listener again adds to its word list and keeps its first position.
        List<String[]> words = listeners.computeIfAbsent(listener, l -> new ArrayList<String[]>());
        for (String command : commands) {
            // Each command is stored as its words. For example, "SET CODESCAN" becomes ["SET",
            // "CODESCAN"].
            words.add(command.split("\\s+"));
        }
    }

    /**
     * @return every listener, in the order they were registered
     */
    public List<CommandListener> getListeners() {
        // Returns a new list, so callers cannot change the registry through it.
        return new ArrayList<CommandListener>(listeners.keySet());
    }

    /**
     * @return the listeners registered for the leading words of the statement
     */
    public List<CommandListener> getListeners(ISQLCommand cmd) {
        // For example, "set code on" gives ["set", "code", "on"]. This matches ["SET", "CODE"] but
        // not ["SET", "CODESCAN"].
        String[] words = cmd.getSql().trim().split("\\s+");
        List<CommandListener> found = new ArrayList<CommandListener>();
        for (Map.Entry<CommandListener, List<String[]>> entry : listeners.entrySet()) {
            for (String[] command : entry.getValue()) {
                if (startsWith(words, command)) {
                    found.add(entry.getKey());
                    // One matching sequence is enough, so a listener appears at most once even
                    // when several of its sequences match.
                    break;
                }
            }
        }
        return found;
    }

    private static boolean startsWith(String[] words, String[] command) {
        // A statement with fewer words than the command cannot match. For example, "SET" alone
        // matches no "SET ..." command.
        if (words.length < command.length) {
            return false;
        }
        for (int i = 0; i < command.length; i++) {
            if (!words[i].equalsIgnoreCase(command[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the first words of the registered commands, upper-case
     */
    public Set<String> getCommandWords() {
        Set<String> words = new TreeSet<String>();
        for (List<String[]> commands : listeners.values()) {
            for (String[] command : commands) {
                // Only the first word is kept. All the SET commands add the single word "SET", and
                // the TreeSet removes duplicates and sorts the rest.
                words.add(command[0].toUpperCase());
            }
        }
        return words;
    }

    public boolean isCommandWord(String word) {
        // Rebuilds the word set on each call and compares case-insensitively.
        return getCommandWords().contains(word.toUpperCase());
    }
}
