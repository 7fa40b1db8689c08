/*
 * Checks SqlclParser's two jobs: deciding in accept-line mode whether the buffer is a finished
 * command, and splitting it into words for completion. It also checks how the highlighter colours
 * each token type.
 */
package oracle.dbtools.raptor.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import oracle.dbtools.raptor.console.HighlighterService;
import oracle.dbtools.raptor.console.HighlighterService.InputType;
import oracle.dbtools.raptor.console.HighlighterService.TerminalColor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.jline.reader.EOFError;
import org.jline.reader.ParsedLine;
import org.jline.reader.Parser;
import org.jline.reader.Parser.ParseContext;
import org.junit.jupiter.api.Test;

/**
 * When the console's input is complete, and how it is coloured.
 */
class SqlclParserTest {
    /**
     * Reports whether the parser would accept the line; in ACCEPT_LINE mode it throws EOFError
     * while more input is needed.
     */
    private static boolean complete(ScriptRunnerContext ctx, String line) {
        Parser parser = new SqlclParser().scriptRunnerContext(ctx);
        try {
            parser.parse(line, line.length(), ParseContext.ACCEPT_LINE);
            return true;
        } catch (EOFError e) {
            return false;
        }
    }

    @Test
    void inputIsCompleteAtATerminatorOutsideQuotesAndBlocks() {
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        // Plain SQL needs a semicolon or a slash line before it is complete.
        assertFalse(complete(ctx, "select 1 from dual"));
        assertTrue(complete(ctx, "select 1 from dual;"));
        assertTrue(complete(ctx, "select 1\nfrom dual\n/"));
        // A terminator inside an open quote or comment does not count.
        assertFalse(complete(ctx, "select 'a;"));
        assertFalse(complete(ctx, "select \"a;"));
        assertFalse(complete(ctx, "select 1 /* ;"));
        // A non-SQL command is complete at the end of its line.
        assertTrue(complete(ctx, "show version"));
        // A trailing hyphen continues the command onto the next line.
        assertFalse(complete(ctx, "set sqlformat -"));
        assertTrue(complete(ctx, "set sqlformat -\ncsv"));
        // Blocks and scripts ignore inner semicolons and end only at a slash line.
        assertFalse(complete(ctx, "begin\n  null;\nend;"));
        assertTrue(complete(ctx, "begin\n  null;\nend;\n/"));
        assertFalse(complete(ctx, "script"));
        assertFalse(complete(ctx, "script\nx = 1;"));
        assertTrue(complete(ctx, "script\nx = 1;\n/"));
        // A trailing blank line ends unterminated SQL, unless SQLBLANKLINES is on, which keeps the
        // buffer open.
        assertTrue(complete(ctx, "select 1\nfrom dual\n"));
        ctx.putProperty("SQLBLANKLINES", "on");
        assertFalse(complete(ctx, "select 1\nfrom dual\n"));
    }

    @Test
    void completionAfterAWordAndASpaceHasAnEmptyCurrentWord() {
        for (String line : new String[] { "show ", "show   " }) {
            // With the cursor after trailing spaces, the current word is a new empty one at index
            // 1, however many spaces there are.
            ParsedLine parsed = new SqlclParser().parse(line, line.length(), ParseContext.COMPLETE);
            assertEquals(1, parsed.wordIndex(), line);
            assertEquals(List.of("show", ""), parsed.words());
        }
        // Offset 5 falls between the two spaces, so an empty word is inserted there; at offset 6
        // the cursor is at the start of version, which becomes the current word.
        ParsedLine parsed = new SqlclParser().parse("show  version", 5, ParseContext.COMPLETE);
        assertEquals(List.of("show", "", "version"), parsed.words());
        assertEquals("version", new SqlclParser().parse("show  version", 6, ParseContext.COMPLETE).word());
    }

    @Test
    void highlighterStylesEachTokenTypeButNotPathComponents() {
        try (Session s = new Session()) {
            HighlighterService highlighter = s.console("").console.getHighlighterService();
            // Gives each type its own colour so every span in the output can be matched to its
            // type.
            highlighter.setEnabled(true);
            highlighter.setForegroundColor(InputType.COMMENT, TerminalColor.RED);
            highlighter.setForegroundColor(InputType.STRING, TerminalColor.GREEN);
            highlighter.setForegroundColor(InputType.NUMBER, TerminalColor.YELLOW);
            highlighter.setForegroundColor(InputType.PUNCTUATION, TerminalColor.BLUE);
            highlighter.setForegroundColor(InputType.KEYWORD, TerminalColor.MAGENTA);
            highlighter.setForegroundColor(InputType.IDENTIFIER, TerminalColor.CYAN);
            // The quoted name is coloured as an identifier. The number and the comma follow each
            // other with no reset between them, because the comma's colour code replaces the
            // number's.
            assertEquals("\033[35mselect\033[0m \033[32m'a'\033[0m \033[36m\"B\"\033[0m \033[33m1\033[34m,\033[0m "
                    + "\033[36mx\033[0m \033[31m-- c\033[0m", highlighter.highlightText("select 'a' \"B\" 1, x -- c"));
            // Inside a file path the slashes and dot are punctuation, tmp is left plain and select
            // is not taken as a keyword; the extension is coloured as an identifier.
            assertEquals("\033[35mget\033[0m \033[34m/\033[0mtmp\033[34m/\033[0mselect\033[34m.\033[36msql\033[0m",
                    highlighter.highlightText("get /tmp/select.sql"));
            // select after an unknown first word is coloured as an identifier, not a keyword.
            assertEquals("\033[36mwhatever\033[0m \033[36mselect\033[0m", highlighter.highlightText("whatever select"));
        }
    }
}
