/*
 * Wraps a JLine terminal and line reader as the console service that reads SQL commands and plain
 * input. The constructor picks a system terminal when no streams are given, or else a dumb
 * terminal over the given streams. It then wires the parser, highlighter, history, widgets,
 * completers and status bar to one shared reader. Every readCommand overload runs one private loop
 * that reads again until the parsed words do not end in the block terminator, then copies the
 * completed lines into the shared buffer. Every readInput overload turns history and highlighting
 * off for one read. Edit mode, bell style and clear-screen position are stored as reader keymaps
 * or variables, so their getters read them back from the reader.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.Buffer;
import org.jline.reader.Completer;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.ParsedLine;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.reader.impl.ReaderUtils;
import org.jline.reader.impl.completer.AggregateCompleter;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.InfoCmp;
import org.jline.utils.InputStreamReader;
import org.jline.utils.Log;

public class SqlclConsole implements ConsoleService {

    /**
     * Reader variable that holds a ClearScreenPosition constant name; an empty string stands for
     * no position.
     */
    public static final String CLEAR_SCREEN_POSITION = "clear-screen-position";

    private SqlclHistory history;
    private SqlclHighlighter highlighter;
    private Terminal terminal;
    private LineReaderImpl reader;
    private SqlclWidgets widgets;
    private SqlclStatusBar statusBar;
    /**
     * Set once in the constructor: true when the forceInteractive property is "true" or when
     * System.in reports no bytes ready at that moment.
     */
    private final boolean interactive;
    /**
     * True only when both builder streams were null, which selects the system terminal.
     */
    private final boolean system;
    /**
     * Looked up each time an INT signal arrives, so a handler set later still takes effect; null
     * makes the signal a no-op here.
     */
    private Runnable interruptHandler;
    /**
     * Cleared and refilled with the completed lines of each command that readCommand returns; may
     * be null, in which case it is skipped.
     */
    private IBuffer sqlclBuffer;
    private ScriptRunnerContext scriptRunnerContext;

    /**
     * Fields left unset stay null except name; leaving both streams null makes build produce a
     * system-terminal console.
     */
    public static class SqlclConsoleBuilder implements ConsoleService.Builder {
        private String name = "Default";
        private InputStream input;
        private OutputStream output;
        private ScriptRunnerContext scriptRunnerContext;
        private IBuffer sqlclBuffer;

        @Override
        public SqlclConsoleBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public SqlclConsoleBuilder streams(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
            return this;
        }

        @Override
        public ConsoleService.Builder scriptRunnerContext(ScriptRunnerContext scriptRunnerContext) {
            this.scriptRunnerContext = scriptRunnerContext;
            return this;
        }

        @Override
        public ConsoleService.Builder sqlclBuffer(IBuffer sqlclBuffer) {
            this.sqlclBuffer = sqlclBuffer;
            return this;
        }

        @Override
        public SqlclConsole build() {
            // Each call builds a separate console with its own terminal and reader.
            return new SqlclConsole(name, input, output, scriptRunnerContext, sqlclBuffer);
        }
    }

    /**
     * Holds the type and pause support read from a short-lived probe terminal before the real
     * system terminal is built.
     */
    private class TerminalChars {
        String type;
        boolean canPauseResume;

        TerminalChars(String type, boolean canPauseResume) {
            this.type = type;
            this.canPauseResume = canPauseResume;
        }
    }

    private SqlclConsole(String name, InputStream input, OutputStream output, ScriptRunnerContext scriptRunnerContext, IBuffer sqlclBuffer) {
        try {
            this.scriptRunnerContext = scriptRunnerContext;
            this.sqlclBuffer = sqlclBuffer;
            this.system = input == null && output == null;
            // Any bytes already waiting on System.in make the console non-interactive unless the
            // property forces it; this flag then drives readPiped and whether the terminal starts
            // paused.
            this.interactive = Boolean.valueOf(System.getProperty("forceInteractive")) || System.in.available() == 0;
            SqlclParser parser = new SqlclParser();
            this.highlighter = new SqlclHighlighter();
            this.history = new SqlclHistory();
            if (this.system) {
                TerminalChars terminalChars = getTerminalChars();
                // A non-interactive system terminal that supports pausing starts paused, so the
                // terminal does not start pumping the input that readPiped reads straight from
                // System.in.
                boolean createPaused = !this.interactive && terminalChars.canPauseResume;
                this.terminal = TerminalBuilder.builder()
                    .type(terminalChars.type)
                    .system(true)
                    .dumb(true)
                    .jna(false)
                    .jansi(true)
                    .exec(true)
                    .paused(createPaused)
                    .build();
            } else {
                // Stream-backed terminal: only its given streams are used, and Jansi is not
                // enabled.
                this.terminal = TerminalBuilder.builder()
                        .system(false)
                        .dumb(true)
                        .jna(false)
                        .jansi(false)
                        .streams(input, output)
                        .build();
            }
            this.terminal.handle(Terminal.Signal.INT, signal -> {
                if (this.interruptHandler != null) {
                    this.interruptHandler.run();
                }
            });
            // Event expansion is off, so a line starting with '!' reaches the parser unchanged;
            // HISTORY_FILE is null when the console.history.file property is unset.
            this.reader = (LineReaderImpl)LineReaderBuilder.builder()
                    .terminal(this.terminal)
                    .appName(name)
                    .parser(parser)
                    .highlighter(this.highlighter)
                    .history(this.history)
                    .option(LineReader.Option.CASE_INSENSITIVE, true)
                    .option(LineReader.Option.HISTORY_INCREMENTAL, true)
                    .option(LineReader.Option.HISTORY_IGNORE_SPACE, false)
                    .option(LineReader.Option.HISTORY_IGNORE_DUPS, true)
                    .option(LineReader.Option.DISABLE_EVENT_EXPANSION, true)
                    .option(LineReader.Option.DISABLE_HIGHLIGHTER, false)
                    .variable(LineReader.SECONDARY_PROMPT_PATTERN, "%5P %C%* ")
                    .variable(LineReader.FEATURES_MAX_BUFFER_SIZE, "5000")
                    .variable(LineReader.HISTORY_FILE, System.getProperty("console.history.file"))
                    .variable("ConsoleTracer", (Consumer<String>)(event) -> {
                        trace(event);
                    })
                    .build();
            // Starts in vi insert mode by making MAIN the same keymap object as VIINS.
            doSetDefaultEditMode(Editor.VI);
            // The widgets, parser, history and highlighter all need the built reader, so they are
            // wired only after build; the parser also receives the reader's own buffer.
            this.widgets = new SqlclWidgets(this, this.reader);
            parser
                    .jLineBuffer(this.reader.getBuffer())
                    .widgets(this.widgets)
                    .scriptRunnerContext(scriptRunnerContext);
            this.history
                    .highlighter(this.highlighter)
                    .reader(this.reader);
            this.highlighter.reader(this.reader);
            Completer fileNameCompleter = new SqlclFileNameCompleter(scriptRunnerContext);
            Completer sqlclCompleter = new SqlclCompleter(scriptRunnerContext);
            // Both completers add to the same candidate list; the file-name completer adds
            // candidates only for file-taking commands.
            Completer completer = new AggregateCompleter(sqlclCompleter, fileNameCompleter);
            this.reader.setCompleter(completer);
            this.statusBar = new SqlclStatusBar(this, this.reader, scriptRunnerContext);
        } catch (IOException ex) {
            // The constructor runs inside build, which declares no checked exceptions, so
            // IOException is rethrown unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void close() throws IOException {
        this.terminal.close();
        // The terminal is dropped, so the console cannot be used after close.
        this.terminal = null;
    }

    @Override
    public Command readCommand() {
        // Every readCommand overload hands a supplier to the private loop, which may call it
        // several times until a command is formed.
        return readCommand(() -> this.reader.readLine());
    }

    @Override
    public Command readCommand(Character mask) {
        return readCommand(() -> this.reader.readLine(mask));
    }

    @Override
    public Command readCommand(String prompt) {
        return readCommand(() -> this.reader.readLine(prompt));
    }

    @Override
    public Command readCommand(String prompt, Character mask) {
        return readCommand(() -> this.reader.readLine(prompt, mask));
    }

    @Override
    public Command readCommand(String prompt, String buffer) {
        // A null mask means the characters are echoed as typed.
        return readCommand(() -> this.reader.readLine(prompt, null, buffer));
    }

    @Override
    public Command readCommand(String prompt, Character mask, String buffer) {
        return readCommand(() -> this.reader.readLine(prompt, mask, buffer));
    }

    @Override
    public String readInput() {
        // Every readInput overload reads once, with history and highlighting turned off for that
        // read.
        return readInput(() -> this.reader.readLine());
    }

    @Override
    public String readInput(Character mask) {
        return readInput(() -> this.reader.readLine(mask));
    }

    @Override
    public String readInput(String prompt) {
        return readInput(() -> this.reader.readLine(prompt));
    }

    @Override
    public String readInput(String prompt, Character mask) {
        return readInput(() -> this.reader.readLine(prompt, mask));
    }

    @Override
    public String readInput(String prompt, String buffer) {
        return readInput(() -> this.reader.readLine(prompt, null, buffer));
    }

    @Override
    public String readInput(String prompt, Character mask, String buffer) {
        return readInput(() -> this.reader.readLine(prompt, mask, buffer));
    }

    @Override
    public boolean interactive() {
        return this.interactive;
    }

    @Override
    public String readPiped() {
        // Returns null rather than an empty string, so callers can tell interactive mode apart
        // from an empty pipe.
        if (interactive()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Decodes with the terminal's encoding one char at a time until end of stream; on
            // IOException the text read so far is returned.
            InputStreamReader in = new InputStreamReader(System.in, this.terminal.encoding());
            for (int ch = in.read(); ch >= 0; ch = in.read()) {
                sb.append((char)ch);
            }
        } catch (IOException ex) {
            Log.warn("error reading piped input", ex);
        }
        return sb.toString();
    }

    @Override
    public SqlclHistory getHistoryService() {
        return this.history;
    }

    @Override
    public SqlclHighlighter getHighlighterService() {
        return this.highlighter;
    }

    @Override
    public SqlclStatusBar getStatusBarService() {
        return this.statusBar;
    }

    @Override
    public void setInterruptHandler(Runnable handler) {
        this.interruptHandler = handler;
    }

    @Override
    public void registerStatusBarComponent(StatusBarComponent component) {
        this.statusBar.register(component);
    }

    @Override
    public boolean clearScreen() {
        // The stored default may be null, which clearScreen accepts.
        return clearScreen(getDefaultClearScreenPosition());
    }

    @Override
    public boolean clearScreen(ClearScreenPosition position) {
        // puts returns false when the terminal has no clear_screen capability, as with a dumb
        // terminal; the fallback just starts a new line.
        if (this.terminal.puts(InfoCmp.Capability.clear_screen)) {
            if ("windows-conemu".equals(this.terminal.getType()) && !Boolean.getBoolean("org.jline.terminal.conemu.disable-activate")) {
                // On ConEmu, the ANSI cursor-next-line sequence with a count of 9999 moves the
                // cursor to the bottom row unless the disable-activate system property is true.
                this.terminal.writer().write("\u001B[9999E");
            }
            if (position != null) {
                switch (position) {
                    default:
                        break;
                }
            }
        } else {
            this.terminal.puts(InfoCmp.Capability.carriage_return);
            this.terminal.writer().write("\n");
        }
        // The prompt and status bar are redrawn in both branches, and the method always reports
        // true.
        this.reader.redrawLine();
        this.statusBar.refresh(true);
        return true;
    }

    @Override
    public void pause(boolean pause) {
        if (pause) {
            this.terminal.pause();
        } else {
            this.terminal.resume();
        }
    }

    @Override
    public boolean canPause() {
        return this.terminal.canPauseResume();
    }

    @Override
    public int getWidth() {
        return this.terminal.getWidth();
    }

    @Override
    public int getHeight() {
        return this.terminal.getHeight();
    }

    @Override
    public Editor getDefaultEditor() {
        // Looks for a named keymap that is the same object as MAIN; with none found, the answer
        // stays emacs. Example: MAIN aliased to viins gives VI, and any name other than emacs,
        // such as vicmd, also gives VI.
        String mainKeyMap = "emacs";
        KeyMap<Binding> keyMap = this.reader.getKeyMaps().get(LineReader.MAIN);
        if (keyMap != null) {
            for (String name : this.reader.getKeyMaps().keySet()) {
                if (!name.equals(LineReader.MAIN) && keyMap == this.reader.getKeyMaps().get(name)) {
                    mainKeyMap = name;
                }
            }
        }
        return mainKeyMap.equals(LineReader.EMACS) ? Editor.EMACS : Editor.VI;
    }

    @Override
    public void setDefaultEditor(Editor newValue) {
        doSetDefaultEditMode(newValue);
    }

    @Override
    public ClearScreenPosition getDefaultClearScreenPosition() {
        // An unset variable, an empty string, or a value that is not a constant name all yield
        // null.
        String positionRep = ReaderUtils.getString(this.reader, CLEAR_SCREEN_POSITION, null);
        if (positionRep != null && !positionRep.equals("")) {
            try {
                return ClearScreenPosition.valueOf(ClearScreenPosition.class, positionRep);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void setDefaultClearScreenPosition(ClearScreenPosition newValue) {
        // Null is stored as an empty string, which the getter turns back into null.
        this.reader.setVariable(CLEAR_SCREEN_POSITION, newValue == null ? "" : newValue.toString());
    }

    @Override
    public SortedMap<String, String> getKeyMapHelp(KeyMapType keyMapType) {
        String jLineMapName;
        // Maps the requested type to a JLine keymap name; any value not listed falls back to the
        // emacs map.
        switch (keyMapType) {
            case VI_COMMAND:
                jLineMapName = LineReader.VICMD;
                break;

            case VI_INSERT:
                jLineMapName = LineReader.VIINS;
                break;

            case VISUAL:
                jLineMapName = LineReader.VISUAL;
                break;

            default:
                jLineMapName = LineReader.EMACS;
                break;
        }
        KeyMapSupplier keyMapSupplier = createKeyMapSupplier();
        // TreeMap keeps the help sorted by translated key sequence; if two entries translate to
        // the same sequence, the later doc replaces the earlier one.
        SortedMap<String, String> keyMapHelp = new TreeMap<>();
        keyMapSupplier.supply(jLineMapName, (entry) -> {
            keyMapHelp.put(entry.getTranslatedKeySeq(), entry.getDoc());
        });
        return keyMapHelp;
    }

    @Override
    public BellStyle getBellStyle() {
        BellStyle bellStyle = null;
        // An unset variable reads as "off", and the value is lower-cased first. Example: "ON" with
        // prefer-visible-bell true gives VISIBLE. Unrecognised values return null.
        switch (ReaderUtils.getString(this.reader, "bell-style", "off").toLowerCase()) {
            case "none":
            case "off":
                bellStyle = BellStyle.OFF;
                break;

            case "audible":
                bellStyle = BellStyle.AUDIBLE;
                break;

            case "visible":
                bellStyle = BellStyle.VISIBLE;
                break;

            case "on":
                bellStyle = ReaderUtils.getBoolean(this.reader, "prefer-visible-bell", false) ? BellStyle.VISIBLE : BellStyle.AUDIBLE;
                break;

            default:
                break;
        }
        return bellStyle;
    }

    @Override
    public void setBellStyle(BellStyle newValue) {
        String bellStyleRep;
        // OFF and any other constant are stored as "none", which getBellStyle maps back to OFF.
        switch (newValue) {
            case AUDIBLE:
                bellStyleRep = "audible";
                break;

            case VISIBLE:
                bellStyleRep = "visible";
                break;

            default:
                bellStyleRep = "none";
                break;
        }
        this.reader.setVariable("bell-style", bellStyleRep);
    }

    @Override
    public boolean isEventExpansionDisabled() {
        // Enabled at construction, so it reads true until it is unset.
        return this.reader.isSet(LineReader.Option.DISABLE_EVENT_EXPANSION);
    }

    @Override
    public void setEventExpansionDisabled(boolean newValue) {
        if (newValue) {
            this.reader.setOpt(LineReader.Option.DISABLE_EVENT_EXPANSION);
        } else {
            this.reader.unsetOpt(LineReader.Option.DISABLE_EVENT_EXPANSION);
        }
    }

    public KeyMapSupplier createKeyMapSupplier() {
        return new KeyMapSupplier(this.reader);
    }

    public boolean system() {
        return this.system;
    }

    private void doSetDefaultEditMode(Editor newValue) {
        Map<String, KeyMap<Binding>> keyMap = this.reader.getKeyMaps();
        // Aliases MAIN to the very same KeyMap object; getDefaultEditor depends on this identity
        // to detect the mode.
        keyMap.put(LineReader.MAIN, newValue == Editor.EMACS ? this.reader.getKeyMaps().get(LineReader.EMACS) : this.reader.getKeyMaps().get(LineReader.VIINS));
    }

    private TerminalChars getTerminalChars() throws IOException {
        String terminalType;
        boolean canPauseResume;
        // A throwaway terminal is opened and closed only to learn the detected type and pause
        // support before the real terminal exists.
        try (Terminal testTerminal = TerminalBuilder.builder()
                .system(true)
                .dumb(true)
                .jna(false)
                .jansi(true)
                .exec(true)
                .build()) {
            terminalType = testTerminal.getType();
            canPauseResume = testTerminal.canPauseResume();
        }
        // The windows-vtp type is renamed, and its capabilities are registered under the new name
        // from a bundled resource, so the real terminal built with this type finds them.
        if ("windows-vtp".equals(terminalType)) {
            terminalType = "sqlcl-windows-vtp";
            InfoCmp.setDefaultInfoCmp(terminalType, loadInfoCmp(terminalType));
        }
        return new TerminalChars(terminalType, canPauseResume);
    }

    private String loadInfoCmp(String name) {
        try {
            // The resource path is relative to this class's package, e.g.
            // "sqlcl-windows-vtp.caps".
            try (InputStream is = this.getClass().getResourceAsStream(name + ".caps");
                 BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Lines are rejoined with "\n" and a trailing newline is added.
                return br.lines().collect(Collectors.joining("\n", "", "\n"));
            }
        } catch (IOException e) {
            // Wrapped as an Error, because this runs while the terminal type is chosen inside the
            // constructor.
            throw new IOError(e);
        }
    }

    private Command readCommand(Supplier<String> lineSupplier) {
        Command command = null;
        while (command == null) {
            String line;
            try {
                Runtime.getRuntime().gc();
                line = lineSupplier.get();
            } catch (UserInterruptException ex) {
                // Ignore CTRL+C and just reset the prompt.
                this.terminal.flush();
                // The loop restarts with a fresh prompt and keeps nothing from the interrupted
                // line.
                continue;
            } catch (EndOfFileException ex) {
                // End of input is reported as a null command, and the shared buffers are left
                // untouched.
                return null;
            } catch (Exception ex) {
                // Any other failure is logged and the prompt is shown again.
                Log.error(ex);
                continue;
            }
            // Words come from the parser's result for the line just read.
            final List<String> words = this.reader.getParsedLine().words();
            final String blockTerminator = "\n" + getBlockTerminator();
            // Example with terminator '.': input "select 1\n." ends with the word "\n.", so no
            // command is formed. Empty input has no words, so it also reads again.
            final boolean multiLine = words.size() > 0 && !words.get(words.size() - 1).equals(blockTerminator);
            if (multiLine) {
                command = createCommand(line);
            } else {
                // Input ended with the block terminator (or was empty): keep it in the buffer and read again.
                if (this.scriptRunnerContext != null && line != null && !line.trim().isEmpty()) {
                    // The SQL*Plus buffer receives the text without its trailing terminator, but
                    // only when a context exists and the line is not blank.
                    this.scriptRunnerContext.getSQLPlusBuffer().getBufferSafe()
                            .resetBuffer(removeBlockTerminator(line));
                }
            }
        }
        // The buffer is replaced, not appended to, with the completed lines, so a terminator added
        // by getCompletedLine is included.
        if (this.sqlclBuffer != null) {
            this.sqlclBuffer.clear();
            for (String multiLineItem : command.multiLine()) {
                this.sqlclBuffer.add(multiLineItem);
            }
        }
        return command;
    }

    private String readInput(Supplier<String> lineSupplier) {
        String line;
        // Both states are saved so the finally block can restore whatever the caller had set.
        boolean historyDisabled = this.history.isDisabled();
        boolean syntaxHighlightingEnabled = this.highlighter.isEnabled();
        try {
            this.history.setDisabled(true);
            this.highlighter.setEnabled(false);
            // The finally block unsets this option whatever its value was before the call.
            this.reader.setOpt(LineReader.Option.DISABLE_HIGHLIGHTER);
            try {
                line = lineSupplier.get();
            } catch (EndOfFileException ex) {
                // Example: typing "abc" and then sending end-of-file returns "abc" and clears the
                // reader buffer; with nothing typed, the end-of-file goes to the caller.
                Buffer jlineBuffer = this.reader.getBuffer();
                if (jlineBuffer.length() > 0) {
                    line = jlineBuffer.toString();
                    jlineBuffer.clear();
                } else {
                    throw ex;
                }
            } catch (UserInterruptException ex) {
                // Ctrl+C and other read failures yield an empty string instead of propagating.
                line = "";
            } catch (Exception ex) {
                Log.error(ex);
                line = "";
            }
        } finally {
            this.history.setDisabled(historyDisabled);
            this.highlighter.setEnabled(syntaxHighlightingEnabled);
            this.reader.unsetOpt(LineReader.Option.DISABLE_HIGHLIGHTER);
        }
        return line;
    }

    private String getCompletedLine(String line) {
        String completedLine = line;
        // Only the last parsed statement is checked; if it has no terminator, SQL gets ";" and
        // PL/SQL gets "\n/". Example: "select 1" becomes "select 1;". Other statement types are
        // unchanged.
        ISQLCommand cmd = ParseUtil.parseLast(line);
        if (cmd != null && (cmd.getStatementTerminator() == null || cmd.getStatementTerminator().isEmpty())) {
            if (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL) {
                completedLine += ";";
            } else if (cmd.getStmtType() == SQLCommand.StmtType.G_C_PLSQL) {
                completedLine += "\n/";
            }
        }
        return completedLine;
    }

    private List<String> getMultiLine(String line) {
        // Splits on LF or CRLF, and String.split drops trailing empty strings. Example: "begin
        // null; end;\n/" gives ["begin null; end;", "/"].
        String[] multiLine = line.split("\\r?\\n");
        return Arrays.asList(multiLine);
    }

    private char getBlockTerminator() {
        // The BLOCKTERMINATOR property defaults to '.', and '.' is also used when there is no
        // context.
        return (this.scriptRunnerContext != null) ? this.scriptRunnerContext.getCharProperty("BLOCKTERMINATOR", '.') : '.';
    }

    private String removeBlockTerminator(String line) {
        final char blockTerminator = getBlockTerminator();
        // Scans backward past spaces and tabs; the first other char ends the scan, and it is cut
        // off only if it is the terminator. Example: "select 1\n.  " becomes "select 1\n", while
        // "select 1" is returned unchanged.
        for (int index = line.length() - 1; index >= 0; index--) {
            char ch = line.charAt(index);
            switch (ch) {
                case ' ':
                case '\t':
                    continue;

                default:
                    if (ch == blockTerminator) {
                        line = line.substring(0, index);
                    }
                    // Setting the index to -1 ends the loop after the first non-blank char.
                    index = -1;
                    break;
            }
        }
        return line;
    }

    private Command createCommand(String line) {
        // The parsed line and the history UUID are captured now, so later reads do not change what
        // this command reports.
        final ParsedLine parsedLine = this.reader.getParsedLine();
        final HistoryItem pendingItem = this.history.getPendingItem();
        final UUID historyUuid = (pendingItem != null) ? pendingItem.uuid() : null;
        return new Command() {
            @Override
            public String line() {
                return line;
            }

            @Override
            public String completedLine() {
                // Recomputed on each call from the captured line.
                return getCompletedLine(line);
            }

            @Override
            public List<String> multiLine() {
                return getMultiLine(getCompletedLine(line));
            }

            @Override
            public List<String> words() {
                return parsedLine.words();
            }

            @Override
            public void onComplete(long durationMillis, boolean successful) {
                // Audit data is recorded only when history had a pending item at the time the
                // command was created.
                if (historyUuid != null) {
                    history.addAudit(historyUuid, durationMillis, successful);
                }
            }
        };
    }

    private void trace(String event) {
        // Logs the event with "[edit]" while the widgets report editing, and "[]" otherwise.
        Log.info(event + " -> [" + (this.widgets.isEditing() ? "edit" : "") + "]");
    }
}
