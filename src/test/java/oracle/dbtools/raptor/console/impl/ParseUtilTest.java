/*
 * Checks the statement tokenizer and splitter on literal scripts. tokenize keeps every character,
 * whitespace included, as typed tokens with half-open offsets. split cuts a script into commands
 * that carry a type, their text and a terminator. parseLast picks the final recognised command, or
 * gives null.
 */
package oracle.dbtools.raptor.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

import org.junit.jupiter.api.Test;

class ParseUtilTest {
    private static String describe(List<ISQLCommand> commands) {
        // Renders each command as its type, its text in brackets and its terminator, so one string
        // shows where split cut and what ended each part; an unterminated command shows an empty
        // terminator.
        return commands.stream().map(c -> c.getStmtType() + "[" + c.getSql() + "]" + c.getStatementTerminator())
                .collect(Collectors.joining(" "));
    }

    @Test
    void tokensKeepWhiteSpaceAndMarkWhatIsUnclosed() {
        List<LexerToken> tokens = ParseUtil.tokenize("select 'it''s', \"Col\" -- note\n/* c */ 1.5");
        // Offsets are half-open. The doubled quote in 'it''s' stays inside one token spanning 7 to
        // 14, the line comment stops before its newline, which becomes its own WS token, and 1.5
        // is a single DIGITS token.
        assertEquals("IDENTIFIER[0,6)select WS[6,7)  QUOTED_STRING[7,14)'it''s' OPERATION[14,15), WS[15,16)  "
                + "DQUOTED_STRING[16,21)\"Col\" WS[21,22)  LINE_COMMENT[22,29)-- note WS[29,30)\n COMMENT[30,37)/* c */ "
                + "WS[37,38)  DIGITS[38,41)1.5", tokens.stream().map(Object::toString).collect(Collectors.joining(" ")));
        // The open string is at index 2 because x and the space come first; an unclosed quote or
        // comment runs to the end as one INCOMPLETE token.
        assertEquals("INCOMPLETE", ParseUtil.tokenize("x 'open").get(2).type.name());
        assertEquals("INCOMPLETE", ParseUtil.tokenize("/* open").get(0).type.name());
        assertEquals("BQUOTED_STRING", ParseUtil.tokenize("`b`").get(0).type.name());
    }

    @Test
    void sqlEndsAtSemicolonOrSlashLinePlsqlAtSlashLine() {
        // The semicolon inside quotes does not end the second statement. A slash on its own line
        // does end it, becomes its terminator and is left out of its text, while the newline
        // inside the statement is kept.
        assertEquals("G_C_SQL[select 1 from dual]; G_C_SQL[select ';'\nfrom dual]/ G_C_SQL[update t set x = 1];",
                describe(ParseUtil.split("select 1 from dual; select ';'\nfrom dual\n/\nupdate t set x = 1;")));
        // Semicolons inside a block or package body stay in its text; only the slash line ends it.
        assertEquals("G_C_PLSQL[begin\n  null;\nend;]/ G_C_PLSQL[create or replace package p is\nx number;\nend;]/",
                describe(ParseUtil.split("begin\n  null;\nend;\n/\ncreate or replace package p is\nx number;\nend;\n/")));
        // A last statement with no terminator is still returned, with an empty terminator.
        assertEquals("G_C_SQL[create table t (x number)]; G_C_SQL[select 1 from dual]",
                describe(ParseUtil.split("create table t (x number);\nselect 1 from dual")));
    }

    @Test
    void otherCommandsEndWithTheirLine() {
        // The comment line yields no command, and a slash after a non-SQL command becomes a
        // command of its own; each of these commands ends at its newline.
        assertEquals("G_C_SQLPLUS[show codescan] G_C_SQLPLUS[/] G_C_USERDEFINED[version] G_C_UNKNOWN[foo bar]",
                describe(ParseUtil.split("-- a comment\nshow codescan\n/\nversion\nfoo bar\n")));
        ISQLCommand script = ParseUtil.split("script\nvar x = 1;\n/\n").get(0);
        assertEquals(StmtSubType.G_S_SCRIPT, script.getStmtSubType());
        // The script body runs up to the slash line, which is left out of its text.
        assertEquals("script\nvar x = 1;", script.getSql());
    }

    @Test
    void parseLastIsTheLastRecognisedStatement() {
        // What is reported is the unterminated declare after the finished select, as PL/SQL with
        // an empty terminator; blank or unrecognised input gives null.
        assertEquals(StmtType.G_C_PLSQL, ParseUtil.parseLast("select 1 from dual; declare x number;").getStmtType());
        assertEquals("", ParseUtil.parseLast("select 1 from dual; declare x number;").getStatementTerminator());
        assertNull(ParseUtil.parseLast("  \n"));
        assertNull(ParseUtil.parseLast("whatever this is"));
    }
}
