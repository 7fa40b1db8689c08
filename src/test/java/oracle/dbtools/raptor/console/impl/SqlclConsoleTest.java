/*
 * Drives the console end to end. Each test starts a Session, connected or not, feeds it keystrokes
 * or lines through console(...), and then checks three things: what readCommands returned, what
 * the terminal drew, and what the history, highlighter, status bar, editor and store services hold
 * afterwards. The history test sets a file property and clears it in a finally block, and the
 * piped-input test swaps System.in and puts it back the same way.
 */
package oracle.dbtools.raptor.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HighlighterService.InputType;
import oracle.dbtools.raptor.console.HighlighterService.TerminalColor;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;
import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliMessageHandler;
import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliPromptedSubstitutionProvider;
import oracle.dbtools.raptor.scriptrunner.commands.SetCodescan;
import oracle.dbtools.raptor.scriptrunner.commands.SetEditor;
import oracle.dbtools.raptor.scriptrunner.commands.SetHighlighting;
import oracle.dbtools.raptor.scriptrunner.commands.SetStatusBar;

import org.jline.reader.LineReaderBuilder;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's jobs, on a console built as the start builds it, typed into.
 */
class SqlclConsoleTest {
    /**
     * The up-arrow key sequence; sent at the prompt, it recalls the previous history entry for the
     * next key to act on.
     */
    private static final String UP = "\033OA";

    @Test
    void sqlEndsAtATerminatorAndABlankLineKeepsItInTheBuffer() {
        try (Session s = new Session().connect("hr/hr@consolemulti")) {
            // The input is one stream. The create ends at its semicolon, the first select ends at
            // the slash line, and the insert survives the blank line inside it and is run by the
            // slash that follows.
            String out = s.console("create table t (x number);\nselect x\nfrom t\n/\ninsert into t\nvalues (1)\n\n/\n"
                    + "select x from t;\n").readCommands();
            // Colour codes are stripped first. The two result tables bracket the insert, so the
            // first select shows no rows and the last one shows the inserted 1.
            assertEquals("0 rows affected.\n X \n__ \n1 row affected.\n X \n__ \n 1 \n",
                    out.replaceAll("\033\\[[0-9;]*m", ""));
            // The continuation row is indented five spaces, the width of the SQL> prompt, which
            // shows the insert stayed one buffer across the blank line.
            assertTrue(s.terminal().contains("\n     values (1)"), s.terminal());
        }
    }

    @Test
    void ctrlRRunsAtOnceAndUpArrowRecalls() {
        try (Session s = new Session().connect("hr/hr@consolerecall")) {
            // Ctrl-R (0x12) runs the unterminated select at once, the up arrow recalls it, and a
            // second Ctrl-R runs it again.
            String out = s.console("select 2 y from dual\u0012" + UP + "\u0012").readCommands();
            // Two pieces means two value rows, with the second ending the output. Splitting "a 2
            // \nb 2 \n" gives two pieces because String.split drops the trailing empty piece.
            assertEquals(2, out.split(" 2 \n").length, out);
        }
    }

    @Test
    void downArrowOnTheEndOfAnUpperRowMovesDown() {
        try (Session s = new Session()) {
            // After typing, the cursor sits after dual at column 9 of row 2. Nine left arrows
            // reach column 0 and the tenth wraps to the end of row 1, column 8. The down arrow
            // then lands at column 8 of row 2, between dua and l, where X is inserted before
            // Ctrl-R accepts the buffer.
            String keys = "select 1\nfrom dual" + "\033OD".repeat(10) + "\033OBX\033e\u0012";
            assertEquals("select 1\nfrom duaXl", s.console(keys).console.readCommand("SQL> ").line());
        }
    }

    @Test
    void aTerminalThatCannotTellTheCursorPositionStillReads() throws Exception {
        // A dumb terminal cannot report the cursor position; callbackInit must still succeed on it
        // with no input available.
        System.setProperty("org.jline.terminal.type", "dumb");
        try (ConsoleService console = ConsoleService.builder().build();
                Terminal terminal = TerminalBuilder.builder().system(false).type("dumb")
                        .streams(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()).build()) {
            LineReaderImpl reader = (LineReaderImpl) LineReaderBuilder.builder().terminal(terminal).build();
            assertTrue(new SqlclWidgets((SqlclConsole) console, reader).callbackInit());
        }
    }

    @Test
    void pipedInputKeepsCharactersOfSeveralBytes() throws Exception {
        InputStream in = System.in;
        // Without forceInteractive the console reads System.in as piped input.
        System.clearProperty("forceInteractive");
        // In a multi-byte default charset such as UTF-8, é is encoded as more than one byte, and
        // readPiped must return the line with it intact.
        System.setIn(new ByteArrayInputStream("select 'héllo' from dual;\n".getBytes(Charset.defaultCharset())));
        try (ConsoleService console = ConsoleService.builder().streams(new ByteArrayInputStream(new byte[0]),
                new ByteArrayOutputStream()).build()) {
            assertEquals("select 'héllo' from dual;\n", console.readPiped());
        } finally {
            // System.in is global to the JVM, so the original is put back even when the assertion
            // fails.
            System.setIn(in);
        }
    }

    @Test
    void historyFileIsReadBackWithoutTheBlacklistedCommands(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("history");
        // Points history at a temporary file for this test only; the finally block clears the
        // property again.
        System.setProperty("console.history.file", file.toString());
        try {
            try (Session s = new Session().connect("hr/hr@consolehist")) {
                // show editor runs as well, but it is expected not to reach the file.
                s.console("select 3 z from dual;\nshow editor\n").readCommands();
                assertTrue(s.console.getHistoryService().saveHistory());
            }
            // Each saved line holds epoch milliseconds, status, duration, a count of 1 and the
            // statement, so only the select was written.
            assertTrue(Files.readString(file).matches("\\d+:SUCCESS:\\d+:1:select 3 z from dual;\n"));
            try (Session s = new Session().connect("hr/hr@consolehist")) {
                // A fresh session reads the file back, so the up arrow recalls the saved select
                // and running it prints its value 3.
                assertTrue(s.console(UP + "\n").readCommands().endsWith(" 3 \n"));
            }
            try (Session s = new Session()) {
                // With sqlcl.batch.nohistory set, nothing is recorded and saveHistory reports
                // false.
                s.ctx.putProperty("sqlcl.batch.nohistory", Boolean.TRUE);
                s.console("version\n").readCommands();
                assertTrue(s.console.getHistoryService().getItems().isEmpty());
                assertFalse(s.console.getHistoryService().saveHistory());
            }
        } finally {
            System.clearProperty("console.history.file");
        }
    }

    @Test
    void fileNamesAndCommandsComplete(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("myscript.sql"), "select 4 from dual;\n");
        try (Session s = new Session()) {
            // File names are looked up relative to this directory, which is where myscript.sql
            // lives.
            s.ctx.putProperty("script.runner.cd_command", dir.toString());
            // Each tab completes the word before it: get loads and lists the script, @my expands
            // to a name starting with @myscript., dri becomes drivers and show vers becomes show
            // version.
            String out = s.console("get my\t\n@my\t\ndri\t\nshow vers\t\n").readCommands();
            // The SP2-0734 message quotes the first ten characters of the completed line, here
            // @myscript., followed by dots.
            assertTrue(out.startsWith("  1* select 4 from dual;\nSP2-0734: unknown command beginning \"@myscript....\""),
                    out);
            assertTrue(out.contains("Drivers: loaded by the DriverManager") && out.contains("SQLcl: Release"), out);
        }
    }

    @Test
    void editorAndItsKeyMap() {
        try (Session s = new Session()) {
            // Switches to emacs and lists its keymap, then goes back to vi. nano is not a valid
            // editor, and set editor with no value is rejected.
            String out = s.console("set editor emacs\nshow editor\nshow keymap\nset editor vi\nshow editor\n"
                    + "set editor nano\nset editor\n").readCommands();
            assertTrue(out.startsWith("Inline editor: emacs\nKeymap for emacs editor:\n"), out);
            assertTrue(out.contains("\n\"^A\"                beginning-of-line\n"), out);
            assertTrue(out.endsWith("Inline editor: vi\nEditor: invalid option 'nano'\nEditor: unrecognized command\n"));
            // Once the editor is vi, the keymap shown is the insert-mode one.
            assertTrue(s.run("show keymap").contains("Keymap for vi editor insert mode (viins):"));
        }
    }

    @Test
    void highlightingSettingsAndKeywordsInTheInputLine() {
        try (Session s = new Session()) {
            // Sets keyword to red and bold, then runs a select so the input line is drawn in
            // colour. It changes the other types, shows them, resets everything, feeds three
            // invalid values and finally turns highlighting off.
            String out = s.console("set highli on\nset highlighting keyword foreground red\n"
                    + "set highlighting keyword bold on\nselect 1 from dual;\nset highlighting string background blue\n"
                    + "set highlighting number uline on\nset highlighting comment inverse on\nshow highlighting\n"
                    + "set highlighting number uline reset\nset highlighting string reset\n"
                    + "set highlighting keyword foreground reset\nset highlighting keyword bold off\n"
                    + "set highlighting number uline maybe\nset highlighting nosuch reset\nset highlighting keyword foreground pink\n"
                    + "set highlighting off\nshow highlighting\n").readCommands();
            // The typed select is echoed with red foreground and bold combined in one escape
            // sequence.
            assertTrue(s.terminal().contains("\033[31;1mselect"), s.terminal());
            assertTrue(out.contains("\tSTRING: \t foreground default\t background blue\n\tNUMBER: \t foreground default\t"
                    + " background default\t underline\n\tPUNCTUATION: \t foreground default\t background default\n\t"
                    + "KEYWORD: \t foreground red\t background default\t bold\n"), out);
            assertTrue(out.contains("\tCOMMENT: \t foreground default\t background default\t inverse\n"), out);
            // The invalid option, syntax type and colour are each reported without stopping the
            // run, and the final show reflects off.
            assertTrue(out.endsWith("Highlighting: unrecognized option 'maybe'\nHighlighting: unrecognized syntax type "
                    + "'nosuch'\nHighlighting: unrecognized color 'pink'\nHIGHLIGHTING: off\n"), out);
            SqlclHighlighter highlighter = (SqlclHighlighter) s.console.getHighlighterService();
            // Resetting the keyword foreground restores cyan rather than leaving no colour.
            assertEquals(TerminalColor.CYAN, highlighter.getForegroundColor(InputType.KEYWORD));
            // bold off and uline reset leave neither flag set.
            assertFalse(highlighter.isBold(InputType.KEYWORD) || highlighter.isUnderline(InputType.NUMBER));
        }
    }

    @Test
    void statusBarShowsLiveValues() {
        try (Session s = new Session().connect("hr/hr@consolebar")) {
            // Enables ten components, creates a pending change with the insert and commits it,
            // then edits the component list and its defaults.
            String out = s.console("create table t (x number);\nset status username dbid txn timing cursor linecol "
                    + "editmode git java encoding\ninsert into t values (1);\n\ncommit;\nset statusbar remove git\n"
                    + "set statusbar add git\nset statusbar default cursor txn\nset statusbar off\nshow statusbar\n"
                    + "set statusbar default\nset statusbar on\n").readCommands();
            String terminal = s.terminal();
            // The expected bar, in order, is: user HR, consolebar, the transaction state filled in
            // per match, elapsed time under a tenth of a second, cursor 0, line and column 1:0, vi
            // insert mode, any branch text, the JVM version and the session encoding.
            String values = "HR ¦ consolebar ¦ %s ¦ 00:00:00.0\\d\\d ¦ 0 ¦ 1:0 ¦ viins ¦ .+ ¦ "
                    + System.getProperty("java.version") + " ¦ " + s.ctx.getEncoding() + "\033";
            // The bar must show Changes Pending after the insert and None after the commit, in
            // that order.
            assertTrue(terminal.matches("(?s).*" + String.format(values, "Changes Pending") + ".*" + String.format(
                    values, "None") + ".*"), terminal);
            assertTrue(out.contains("STATUS BAR: off\nUsed components:\n\tUSERNAME               The user of the current"
                    + " connection\n"), out);
            assertTrue(out.contains("\tGIT                    The git branch of the current directory\nUnused "
                    + "components:\nDefault"), out);
            // set statusbar default cursor txn made those two the default components.
            assertTrue(out.endsWith("Default components:\n\tCURSOR                \n\tTXN                   \n"), out);
            // Turning the bar on draws the default cursor and txn components, 0 ¦ None, on row 50.
            // It then limits scrolling to rows 1 to 49 and restores the cursor before the echoed
            // command.
            assertTrue(terminal.contains("\0337\033[50;1H\033[J\033[50;1H0 ¦ None\033[1;49r\0338SQL> set statusbar on"),
                    terminal);
        }
    }

    @Test
    void statusBarNameRulesAndErrors() {
        try (Session s = new Session()) {
            // A fresh session has no configured components, so enabling the bar is refused;
            // unknown names and add without a name are each reported.
            String out = s.console("set statusbar on\nset statusbar add nosuch\nset statusbar cursor nosuch\n"
                    + "set statusbar add\n").readCommands();
            assertEquals("Statusbar: Cannot enable status bar when there are no configured components.\n"
                    + "Statusbar: 'nosuch' not found.\nStatusbar: 'nosuch' not found.\nStatusbar: unrecognized command\n",
                    out);
            // Each of these names must be refused. Cursor and cursor both match the existing
            // CURSOR component, off is a word the statusbar command itself takes, and the long
            // name is refused as well.
            for (String name : new String[] { "Cursor", "off", "averyveryverylong", "cursor" }) {
                StatusBarComponent component = new StatusBarComponent() {
                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public String getDescription() {
                        return name;
                    }

                    @Override
                    public void update(StatusBarComponent.Context context) {
                    }
                };
                // Registration throws IllegalArgumentException instead of adding the component.
                assertThrows(IllegalArgumentException.class, () -> s.console.registerStatusBarComponent(component));
            }
        }
    }

    @Test
    void showEncoding() {
        try (Session s = new Session().connect("hr/hr@consoleenc")) {
            assertEquals("encoding \"" + s.ctx.getEncoding() + "\"\n", s.run("show encoding"));
        }
    }

    @Test
    void storeCommandsWriteTheSettingsBack() {
        try (Session s = new Session()) {
            // Changes each stored setting, so every store command has something to write.
            s.console("set codescan none\nset editor emacs\nset highlighting on\nset highlighting number bold on\n"
                    + "set statusbar java txn\nset statusbar default txn\nset statusbar off\n").readCommands();
            StringBuilder stored = new StringBuilder();
            // The joined string depends on the registry's listener order and on exactly four
            // listeners implementing IStoreCommand, because each one adds a | separator.
            for (CommandListener listener : CommandRegistry.getInstance().getListeners()) {
                if (listener instanceof IStoreCommand) {
                    stored.append(((IStoreCommand) listener).getStoreCommand(s.ctx)).append('|');
                }
            }
            // The highlighting store writes the unchanged keyword colour cyan alongside the bold
            // number setting.
            assertEquals("set codescan none\n|set editor emacs|set highlighting on\nset highlighting number bold on\n"
                    + "set highlighting keyword foreground cyan\n|set statusbar java txn\nset statusbar default txn\n"
                    + "set statusbar off\n|", stored.toString());
            assertTrue(CommandRegistry.getInstance().getListeners().stream().filter(l -> l instanceof IStoreCommand)
                    .map(Object::getClass).toList().containsAll(java.util.List.of(SetCodescan.class, SetEditor.class,
                            SetHighlighting.class, SetStatusBar.class)));
        }
    }

    @Test
    void promptsAskThroughTheConsole() {
        try (Session s = new Session()) {
            // Queues answers that are consumed in order: user, password, schema, then y and n for
            // two confirmations.
            s.console("scott\ntiger\nHR\ny\nn\n");
            assertEquals("scott", s.ctx.getPromptedFieldProvider().getPromptedField(s.ctx, "User?", false));
            assertEquals("tiger", s.ctx.getPromptedFieldProvider().getPromptedField(s.ctx, "Password?", true));
            assertEquals("HR", new SQLCliPromptedSubstitutionProvider().getPromptedField(s.ctx, "Schema", false));
            // The password echoes one asterisk per character, five for tiger.
            assertTrue(s.terminal().contains("User? scott") && s.terminal().contains("Password? *****"));
            SQLCliMessageHandler handler = new SQLCliMessageHandler();
            assertTrue(handler.confirm(null, "Drop it?", "Dropping", null, null));
            assertFalse(handler.confirm(null, "Drop it?", "Dropping", null, null));
            s.ctx.putProperty("script.runner.sqlplus.silent", Boolean.TRUE);
            // In silent mode confirm returns false and still prints the message, the details and
            // the question with its default N.
            assertFalse(handler.confirm(null, "Drop it?", "Dropping", null, "details"));
            assertTrue(s.output().endsWith("Dropping\ndetails\nDrop it?(N)\n"), s.output());
            // With all queued input used up, readCommand returns null.
            assertNull(s.console.readCommand());
        }
    }

    @Test
    void consoleKeyMapHelpNamesTheWidgets() {
        try (Session s = new Session()) {
            s.console("");
            // Ctrl-R is bound in vi command mode to the widget named cl-run-immediately.
            assertEquals("cl-run-immediately", s.console.getKeyMapHelp(ConsoleService.KeyMapType.VI_COMMAND).get("\"^R\""));
        }
    }
}
