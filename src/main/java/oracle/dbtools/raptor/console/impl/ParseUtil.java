/*
 * Turns script text into tokens and then into typed statements. tokenize scans the text once into
 * tokens that cover every character, white space and comments included. split walks those tokens,
 * using the first few words to pick a statement type and that type to decide where the statement
 * ends. classify checks fixed word sets before asking the CommandRegistry singleton about
 * user-defined commands. parseLast keeps only the final statement of the result.
 */
package oracle.dbtools.raptor.console.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

/**
 * Splits text into tokens and statements, and tells the kind of each statement.
 */
public class ParseUtil {
    private static final Set<String> SQL_WORDS = new HashSet<String>(Arrays.asList("select", "insert", "update",
            "delete", "merge", "with", "create", "alter", "drop", "truncate", "grant", "revoke", "comment", "rename",
            "commit", "rollback", "savepoint", "lock", "analyze", "audit", "noaudit", "explain", "flashback", "purge",
            "call", "("));
    private static final Set<String> PLSQL_WORDS = new HashSet<String>(Arrays.asList("begin", "declare"));
    private static final Set<String> PLSQL_OBJECTS = new HashSet<String>(Arrays.asList("function", "procedure",
            "package", "trigger", "type", "library"));
    private static final Set<String> CREATE_OPTIONS = new HashSet<String>(Arrays.asList("or", "replace",
            "editionable", "noneditionable"));
    private static final Set<String> SQLPLUS_WORDS = new HashSet<String>(Arrays.asList("set", "show", "get", "help",
            "exit", "quit", "start", "script", "connect", "conn", "disconnect", "prompt", "define", "undefine", "spool",
            "host", "desc", "describe", "list", "run", "clear", "accept", "variable", "var", "print", "exec",
            "execute", "whenever", "timing", "column", "col", "edit", "save", "history", "cd", "pause", "@", "/"));

    private ParseUtil() {
    }

    /**
     * Splits text into tokens; white space is a token, an unclosed quote or comment is INCOMPLETE.
     */
    public static List<LexerToken> tokenize(String text) {
        List<LexerToken> tokens = new ArrayList<LexerToken>();
        int length = text.length();
        int i = 0;
        while (i < length) {
            int begin = i;
            char c = text.charAt(i);
            Token type;
            if (Character.isWhitespace(c)) {
                while (i < length && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                type = Token.WS;
            } else if (text.startsWith("--", i)) {
                // A line comment stops before its newline, which then starts the next white-space
                // token. A line comment that runs to the end of the text is still LINE_COMMENT,
                // not INCOMPLETE.
                i = text.indexOf('\n', i);
                i = i < 0 ? length : i;
                type = Token.LINE_COMMENT;
            } else if (text.startsWith("/*", i)) {
                int close = text.indexOf("*/", i + 2);
                i = close < 0 ? length : close + 2;
                type = close < 0 ? Token.INCOMPLETE : Token.COMMENT;
            } else if (c == '\'' || c == '"' || c == '`') {
                int close = closingQuote(text, i);
                i = close < 0 ? length : close + 1;
                type = close < 0 ? Token.INCOMPLETE
                        : c == '\'' ? Token.QUOTED_STRING : c == '"' ? Token.DQUOTED_STRING : Token.BQUOTED_STRING;
            } else if (Character.isDigit(c)) {
                while (i < length && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                // A fraction is taken only when a digit follows the dot. "1.5" is one DIGITS
                // token, while "1." gives DIGITS "1" and then OPERATION ".".
                if (i + 1 < length && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    i++;
                    while (i < length && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                type = Token.DIGITS;
            } else if (Character.isLetter(c)) {
                while (i < length && isIdentifierPart(text.charAt(i))) {
                    i++;
                }
                type = Token.IDENTIFIER;
            } else {
                // Any other character is its own one-character token, so "<=" gives two OPERATION
                // tokens.
                i++;
                type = Token.OPERATION;
            }
            tokens.add(new LexerToken(text.substring(begin, i), begin, i, type));
        }
        return tokens;
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    // index of the quote that closes the one at start (a doubled quote is part of the text), or -1
    private static int closingQuote(String text, int start) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (true) {
            int close = text.indexOf(quote, i);
            if (close < 0) {
                return -1;
            }
            // A doubled quote is skipped as text. In 'it''s', the quote after "it" is followed by
            // another quote, so the search goes on and the string closes after "s".
            if (close + 1 < text.length() && text.charAt(close + 1) == quote) {
                i = close + 2;
            } else {
                return close;
            }
        }
    }

    /**
     * Splits a script into statements: SQL ends at ; or a / line, PL/SQL at a / line, other commands at the end of
     * their line. A / line that ends no statement is a statement of its own.
     */
    public static List<ISQLCommand> split(String text) {
        List<ISQLCommand> commands = new ArrayList<ISQLCommand>();
        List<LexerToken> tokens = tokenize(text);
        int t = 0;
        while (t < tokens.size()) {
            LexerToken first = tokens.get(t);
            if (first.type == Token.WS || first.type == Token.COMMENT || first.type == Token.LINE_COMMENT) {
                t++;
                continue;
            }
            // Checked before anything else, so a "/" line that follows a statement ending in ";"
            // becomes a separate SQL*Plus "/" statement.
            if (isSlashLine(text, first)) {
                commands.add(new SQLCommand(StmtType.G_C_SQLPLUS, StmtSubType.G_S_UNKNOWN, "/", "/", ""));
                t++;
                continue;
            }
            // words is never empty here, because it starts with first, which is neither white
            // space nor a comment.
            List<String> words = leadingWords(tokens, t);
            StmtType type = classify(words);
            StmtSubType subType = "script".equals(words.get(0)) ? StmtSubType.G_S_SCRIPT : StmtSubType.G_S_UNKNOWN;
            // PL/SQL, and a "script" command standing alone on its line, end only at a "/" line,
            // so ";" and newlines inside them do not split them.
            boolean block = type == StmtType.G_C_PLSQL || (subType == StmtSubType.G_S_SCRIPT && isAloneOnLine(text,
                    first));
            // With no terminator found, the statement runs to the end of the text.
            int end = text.length();
            int sqlEnd = end;
            String terminator = "";
            for (; t < tokens.size(); t++) {
                LexerToken token = tokens.get(t);
                if ((type == StmtType.G_C_SQL || block) && isSlashLine(text, token)) {
                    // The statement text stops at the start of the "/" line, so the slash is kept
                    // only in the original text. For example, "begin null; end;\n/" gives sql
                    // "begin null; end;" with terminator "/".
                    sqlEnd = text.lastIndexOf('\n', token.begin) + 1;
                    end = token.end;
                    terminator = "/";
                    t++;
                    break;
                }
                // Only SQL ends at ";". A ";" inside quotes is part of a string token, so it never
                // matches here.
                if (type == StmtType.G_C_SQL && token.content.equals(";")) {
                    sqlEnd = token.begin;
                    end = token.end;
                    terminator = ";";
                    t++;
                    break;
                }
                // SQL*Plus and other commands end at the first white space that holds a newline,
                // and get no terminator. For example, "show user\nselect 1 from dual;" yields
                // "show user" and then the select.
                if (!block && type != StmtType.G_C_SQL && token.type == Token.WS && token.content.indexOf('\n') >= 0) {
                    sqlEnd = end = token.begin;
                    break;
                }
            }
            String orig = text.substring(first.begin, end).trim();
            // The max keeps the substring range valid if sqlEnd were ever before the statement's
            // start.
            String sql = text.substring(first.begin, Math.max(first.begin, sqlEnd)).trim();
            commands.add(new SQLCommand(type, subType, orig, sql, terminator));
        }
        return commands;
    }

    /**
     * @return the last statement of the text, or null when it is blank or not recognisable
     */
    public static ISQLCommand parseLast(String text) {
        List<ISQLCommand> commands = split(text);
        ISQLCommand last = commands.isEmpty() ? null : commands.get(commands.size() - 1);
        // An unrecognised last statement is treated like a blank text.
        return last == null || last.getStmtType() == StmtType.G_C_UNKNOWN ? null : last;
    }

    /**
     * The order of the checks matters: PL/SQL openers first, then CREATE, then SQL, then SQL*Plus,
     * and registered commands last.
     */
    private static StmtType classify(List<String> words) {
        String first = words.get(0);
        if (PLSQL_WORDS.contains(first)) {
            return StmtType.G_C_PLSQL;
        }
        if (first.equals("create")) {
            int w = 1;
            // Skips create options. For example, "create or replace package" passes "or" and
            // "replace", reaches "package" and is PL/SQL, while "create table" is SQL.
            while (w < words.size() && CREATE_OPTIONS.contains(words.get(w))) {
                w++;
            }
            return w < words.size() && PLSQL_OBJECTS.contains(words.get(w)) ? StmtType.G_C_PLSQL : StmtType.G_C_SQL;
        }
        if (SQL_WORDS.contains(first)) {
            return StmtType.G_C_SQL;
        }
        if (SQLPLUS_WORDS.contains(first)) {
            return StmtType.G_C_SQLPLUS;
        }
        // Only words that none of the fixed sets hold reach the registry. For example, "set" is
        // already a SQL*Plus word and never gets here.
        return CommandRegistry.getInstance().isCommandWord(first) ? StmtType.G_C_USERDEFINED : StmtType.G_C_UNKNOWN;
    }

    // the first lower-cased words of the statement that starts at token t
    private static List<String> leadingWords(List<LexerToken> tokens, int t) {
        List<String> words = new ArrayList<String>();
        // Six words are enough for classify to look past create options to the object kind.
        for (; t < tokens.size() && words.size() < 6; t++) {
            LexerToken token = tokens.get(t);
            if (token.type != Token.WS && token.type != Token.COMMENT && token.type != Token.LINE_COMMENT) {
                words.add(token.content.toLowerCase());
            }
        }
        return words;
    }

    private static boolean isSlashLine(String text, LexerToken token) {
        return token.content.equals("/") && isAloneOnLine(text, token);
    }

    private static boolean isAloneOnLine(String text, LexerToken token) {
        // For a token at the start of the text, lastIndexOf with -1 returns -1, so lineStart is 0.
        int lineStart = text.lastIndexOf('\n', token.begin - 1) + 1;
        int lineEnd = text.indexOf('\n', token.end);
        lineEnd = lineEnd < 0 ? text.length() : lineEnd;
        return text.substring(lineStart, token.begin).trim().isEmpty()
                && text.substring(token.end, lineEnd).trim().isEmpty();
    }
}
