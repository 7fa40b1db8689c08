package oracle.dbtools.raptor.console.impl;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.reader.Buffer;
import org.jline.reader.CompletingParsedLine;
import org.jline.reader.EOFError;
import org.jline.reader.Parser;
import org.jline.utils.Log;

/**
 * SQLcl parser for the line reader.
 */
public class SqlclParser implements Parser { 
    /**
     * Any builder setter may be left unset. A null buffer gives the plain "more" prompt, null
     * widgets turn off run-immediately and the accept callback, and a null context falls back to
     * default settings.
     */
    private Buffer buffer;
    private SqlclWidgets widgets;
    private ScriptRunnerContext scriptRunnerContext;
    
    /**
     * Builder method for access to the JLine buffer.
     * @param buffer JLine buffer
     * @return this
     */
    public SqlclParser jLineBuffer(Buffer buffer) {
        this.buffer = buffer;
        return this;
    }
    
    /**
     * Set API to script runner context.
     * @param scriptRunnerContext the API
     * @return this
     */
    public SqlclParser scriptRunnerContext(ScriptRunnerContext scriptRunnerContext) {
        this.scriptRunnerContext = scriptRunnerContext;
        return this;
    }

    /**
     * Sets the SQLcl widgets.
     * @param widgets SQLcl widgets
     * @return this
     */
    public SqlclParser widgets(SqlclWidgets widgets) {
        this.widgets = widgets;
        return this;
    }
    
    /**
     * No character acts as an escape, so backslashes stay in the words exactly as typed instead of
     * getting JLine's default backslash handling.
     */
    @Override
    public boolean isEscapeChar(char ch) {
        return false;
    }

    /**
     * Main parse method called by JLine.
     */
    @Override
    public CompletingParsedLine parse(String line, int cursor, ParseContext context) {
        LineParser lineParser = new LineParser(line, cursor, context);
        // JLine treats EOFError as a request for more input, so an incomplete line keeps the
        // buffer open. Only the SECONDARY_PROMPT context passes the prompt text for the next line.
        if (!lineParser.isComplete()) {
            if (context == ParseContext.SECONDARY_PROMPT) {
                throw new EOFError(-1, -1, "continutation required", lineParser.getSecondaryPrompt());
            }
            throw new EOFError(-1, -1, "continutation required");
        }
        return lineParser.getParsedLine();
    }

    /**
     * This is inner class used by {@link #parse(String, int, ParseContext)}.
     * Its a helper class used to split the request into components/fields.
     */
    private class LineParser {
        
        // SQL line to parse
        private final String line;
        
        // Cursor position in line
        private final int cursor;
        
        // ParseContext
        private final ParseContext context;
        
        // True if the line needs no continuation
        private final boolean complete;
        
        // Our complete parsed line (this is the typical product of a parse by JLine)
        private final CompletingParsedLine parsedLine;
        
        
        // All the words parted in the parse
        private final List<String> words = new LinkedList<String>();
        
        // Cursor position within the word the cursor is positioned on.
        private int wordCursor = 0;
        
        // Index of current word cursor is on.
        private int wordIndex = -1;
        /**
         * These are measured in the original line. They can differ from the stored word, because
         * continuation dashes are dropped and newlines may be added to it.
         */
        private int rawWordCursor = 0;
        private int rawWordLength = 0;

        
        /**
         * Constructor. This does the parse work.
         * @param line SQL line
         * @param cursor cursor position
         * @param context parse context
         */
        LineParser(String line, int cursor, ParseContext context) {
            this.line = line;
            this.cursor = cursor;
            this.context = context;
            // Failures are written to JLine's log and rethrown unchanged to the caller.
            try {
                complete = parse();
                parsedLine = createParsedLine();
            } catch (RuntimeException ex) {
                Log.error("parser", ex);
                throw ex;
            }
        }
        
        
        /**
         * Return true if the SQL command line seems to be complete in the sense
         * that CTRL+D or a new SQL line is not required to be able to 
         * hit enter (newline) and have the SQL statement be applied.
         * @return true if the line is complete
         */
        boolean isComplete() {
            return complete;
        }
        
        /**
         * Return the complete parsed line object for a successful parse.
         * @return the parsed line
         */
        CompletingParsedLine getParsedLine() {
            return parsedLine;
        }
        
        /**
         * Return the secondary prompt required at the cursor position.
         * Just returns "more" if there is no buffer.
         */
        String getSecondaryPrompt() {
            if (buffer == null) {
                return "more";
            }
            String bufferContent = buffer.toString();
            int bufferLength = bufferContent.length();
            // The line number is one plus the newlines before the cursor, with the cursor clamped
            // to the buffer length. A '*' marks the line that holds the buffer cursor. Numbers are
            // right-aligned in four columns: 3 gives "   3* " and 42 gives "  42  ". From 1000 on,
            // only one space is prepended.
            int lineStart = cursor > bufferLength ? bufferLength : cursor;
            int cursorPointer = buffer.cursor();
            int lineEnd = bufferLength;
            int lineNo = 1;
            
            for (int c = 0; c < lineStart; c++) {
                if (bufferContent.charAt(c) == '\n') {
                    lineNo++;
                }
            }
            for (int c = lineStart; c < bufferLength; c++) {
                if (bufferContent.charAt(c) == '\n') {
                    lineEnd = c;
                    break;
                }
            }
            boolean lineIsCurrent = lineStart <= cursorPointer && cursorPointer <= lineEnd;
            return (lineNo < 10 ? "   " : lineNo < 100 ? "  " : " ") + lineNo + (lineIsCurrent ? "* " : "  ");
        }
        
        
        /**
         * Method does the actual parse. The parse component/field results 
         * are stored into member/instance words list.
         * 
         * This method only checks for blank lines and line/block 
         * terminators. The main effect of this is to identify multi line 
         * SQL statements and prompt the user for the sub/secondary line(s).
         */
        private boolean parse() {
            
            // A null line is complete and has no words.
            if (line == null) {
                return true;
            }
            List<LexerToken> tokens = ParseUtil.tokenize(line);
            final StringBuilder wordBuffer = new StringBuilder();
            int tokenCount = tokens.size();
            int wordBegin = 0;
            int wordEnd = 0;
            boolean blockEnd = false;
            
            for (int tokenIndex = 0; tokenIndex < tokenCount; tokenIndex++) {
                
                LexerToken token = tokens.get(tokenIndex);
                
                // A whitespace token ends the current word. For the last token, the next word
                // start is one past the right-trimmed text, so a cursor in trailing blanks counts
                // as after the last word.
                if (token.content.trim().isEmpty()) {
                    resetWordBuffer(wordBuffer, wordBegin, wordEnd,
                            tokenIndex < (tokenCount - 1) ? tokens.get(tokenIndex + 1).begin : rightTrimmedLength(line) + 1);
                } else {
                    int endBlockTokenBegin = endBlockTokenBegin(token);
                    // This is recomputed for every non-blank token, so it ends up true only when
                    // the final non-blank token is a terminator.
                    blockEnd = endBlockTokenBegin >= 0;
                    if (blockEnd) {
                        // A terminator word spans from the start of its own line to the end of the
                        // text. It is stored as a newline followed by the terminator, e.g. "\n/".
                        wordBegin = endBlockTokenBegin;
                        wordEnd = line.length();
                        wordBuffer.append('\n').append(token.content);
                    } else {
                        
                        // Adjacent non-blank tokens with no whitespace between them join into one
                        // word, so "a.b" stays one word. The first of them fixes wordBegin.
                        if (wordBuffer.length() == 0) {
                            wordBegin = token.begin;
                        }
                        wordEnd = token.end;
                        // A continuation dash is left out of the word but still extends wordEnd.
                        if (!isLineContinuationToken(token)) {
                            wordBuffer.append(token.content);
                            // Words are later joined with spaces. The newline ends the line
                            // comment, so it cannot swallow the words after it.
                            if (token.type == Token.LINE_COMMENT) {
                                wordBuffer.append('\n');
                            }
                        }
                    }
                }
            }
            // Flush the last word, treating the position just past the trimmed text as the next
            // word start.
            resetWordBuffer(wordBuffer, wordBegin, wordEnd, rightTrimmedLength(line) + 1);

            // Completion and line-split parses never ask for continuation. Only the other contexts
            // are checked.
            if (words.size() > 0 && context != ParseContext.COMPLETE && context != ParseContext.SPLIT_LINE) {
                String lastWord = words.get(words.size() - 1);
                
                // A trailing empty word comes from the cursor sitting in whitespace, so the checks
                // use the real word before it.
                if (lastWord.isEmpty() && words.size() > 1) {
                    lastWord = words.get(words.size() - 2);
                }
                // Here a non-empty line is always incomplete, so parse throws and carries the
                // prompt text.
                if (context == ParseContext.SECONDARY_PROMPT) {
                    return false;
                }
                // In run-immediately mode none of the checks apply and the line is accepted as it
                // stands.
                if (widgets == null || !widgets.isRunImmediately()) {
                    // A non-empty word list implies at least one token, so looking up the last
                    // token cannot fail.
                    if (tokens.get(tokens.size() - 1).type == Token.INCOMPLETE || isContinuedLine() || isUnclosedQuoted(lastWord) || isPartialBlock(blockEnd, lastWord)) {
                        return false;
                    }
                }
            }
            // This is reached only for a complete line, so the callback fires once per accepted
            // line.
            if (widgets != null && context == ParseContext.ACCEPT_LINE) {
                widgets.onLineAccepted(); 
            }
            return true;
        }
        
        /**
         * Set/update instance/member variables based on the results passed
         * via the parameters.
         * @param wordBuffer contains recent found characters belonging to one or more tokens
         * @param wordBegin start position within SQL line for the start of the word
         * @param wordEnd position within SQL line where the word ends
         * @param nextWordBegin start position of the next word
         */
        private void resetWordBuffer(StringBuilder wordBuffer, int wordBegin, int wordEnd, int nextWordBegin) {
            
            // An empty buffer, e.g. from two whitespace tokens in a row, adds nothing and leaves
            // the cursor fields unchanged.
            int length = wordBuffer.length();
            
            if (length > 0) {
                boolean firstWord = words.isEmpty();
                
                // Only the first word is split. "@@x.sql" gives "@@" and "x.sql", and wordBegin
                // moves past the prefix so cursor offsets refer to the file name. A bare "@" or
                // "@@" stays a single word.
                if (firstWord && wordBuffer.charAt(0) == '@') {
                    // Special case to split off a leading "@" or "@@".
                    if (length > 1 && wordBuffer.charAt(1) == '@') {
                        words.add("@@");
                        if (length > 2) {
                            words.add(wordBuffer.substring(2));
                            wordBegin += 2;
                        }
                    } else {
                        words.add("@");
                        if (length > 1) {
                            words.add(wordBuffer.substring(1));
                            wordBegin += 1;
                        }
                    }
                } else if (firstWord && wordBuffer.charAt(0) == '!') {
                    // Special case to handle "!ls" and similar.
                    words.add("!");
                    if (length > 1) {
                        words.add(wordBuffer.substring(1));
                        ++wordBegin;
                    }
                } else {
                    words.add(wordBuffer.toString());
                }
                // The first word that contains the cursor wins. wordEnd is exclusive, so a cursor
                // right after the last character still counts as inside: "select" spans 0..6, and
                // cursor 6 gives wordCursor 6.
                if (wordIndex < 0 && cursor >= wordBegin && cursor <= wordEnd) {
                    wordIndex = words.size() - 1;
                    wordCursor = cursor < wordBegin ? 0 : (cursor - wordBegin);
                    rawWordCursor = wordCursor;
                    rawWordLength = wordEnd - wordBegin;
                } else if (wordIndex < 0 && cursor > wordEnd && (cursor < nextWordBegin || nextWordBegin > rightTrimmedLength(line))) {
                    // cursor in the white space after this word: an empty current word
                    words.add("");
                    wordIndex = words.size() - 1;
                }
                wordBuffer.setLength(0);
            }
        }
        
        /**
         * Return true if the supplied LexerToken represents/is a line continuation.
         * @param token the token to check
         * @return true if the SQL statement can be continued on another line
         */
        private boolean isLineContinuationToken(LexerToken token) {
            // A dash is a continuation only when nothing but spaces, tabs or CR follow it up to
            // the next newline or the end of the text.
            if (token.content.equals("-")) {
                int lineLength = line.length();
                for (int next = token.end; next < lineLength; next++) {
                    char ch = line.charAt(next);
                    if (ch == '\n') {
                        return true;
                    }
                    if (ch != ' ' && ch != '\t' && ch != '\r') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        
        /**
         * Method used to determine if the supplied token is a block end.
         * Returns -1 for a non-end and non-negative (=begining of token word)
         * for end. The token to check must be either "/" or it must be the
         * configured block-terminator.
         * 
         * Note that apart from the end-block token it must be the first 
         * non-blank on the line and it must be the last non-blank of the line.
         * 
         * @param token token to check for being an EOL
         * @return negative for non-end and the start of the token's line for end
         */
        int endBlockTokenBegin(LexerToken token) {
            if (token.content.equals("/") || token.content.equals(getBlockTerminator())) {
                int lineLength = line.length();
                // Any character after the token other than space, tab or CR disqualifies it, and
                // that includes a newline. So only a terminator on the last line of the text
                // counts.
                for (int next = token.end; next < lineLength; next++) {
                    char ch = line.charAt(next);
                    if (ch != ' ' && ch != '\t' && ch != '\r') {
                        return -1;
                    }
                }
                // Walking back stops at the start of the line, and any other character before the
                // token on that line disqualifies it. The result is 0 when the terminator is on
                // the first line.
                for (int prev = token.begin - 1; prev >= 0 ; prev--) {
                    char ch = line.charAt(prev);
                    if (ch == '\n') {
                        return prev + 1;
                    }
                    if (ch != ' ' && ch != '\t' && ch != '\r') {
                        return -1;
                    }
                }
                return 0;
            }
            return -1;
        }
        
        /**
         * Indicates if the SQL command has been terminated in a "continuation"
         * manner. A continuation can be any word followed by a dash (-).
         * @return true if the SQL statement is "continued"
         */
        private boolean isContinuedLine() {
            int lastCharIndex = line.length() - 1;
            // Only spaces, tabs and CR are skipped, so a trailing newline makes this false.
            for (int index = lastCharIndex; index >= 0; index--) {
                char ch = line.charAt(index);
                if (ch == '-') {
                    return true;
                }
                if (ch != ' ' && ch != '\t' && ch != '\r') {
                    return false;
                }
            }
            return false;
        }
        
        /**
         * Return true if the last word is pattern matched so that the string
         * can be deemed to represent an unclosed single or double quoted
         * entity.
         * @param lastWord The last word from the SQL statement
         * @return true if SQL statement is in quoted state
         */
        private boolean isUnclosedQuoted(String lastWord) {
            boolean unclosedQuoted = false;
            if (lastWord.length() > 0) {
                char firstChar = lastWord.charAt(0);
                // A word is unclosed only if it starts with a quote and the same quote never
                // appears again. "'abc" is unclosed; "'a'b" and "''" are not.
                if (firstChar == '\'') {
                    unclosedQuoted = lastWord.substring(1).indexOf('\'' ) < 0;
                } else if (firstChar == '"') {
                    unclosedQuoted = lastWord.substring(1).indexOf('\"' ) < 0;
                }
            }
            return unclosedQuoted;
        }
        
        /**
         * Return length of supplied string after stripping trailing/right 
         * white space.
         * @param line String to process
         * @return length required to trim white space
         */
        private int rightTrimmedLength(String line) {
            int length = line.length();
            // This uses Character.isWhitespace, so "ab \n" gives 2 and an all-blank string gives
            // 0.
            while (length > 0 && Character.isWhitespace(line.charAt(length - 1))) {
                --length;
            }
            return length;
        }
        
        /**
         * Return true if the statement is not block ended and still needs
         * more lines (an additional secondary prompt).
         * @param blockEnd true if the SQL statement is block ended.
         * @param lastWord the last word from the SQL statement
         * @return true if more statement is needed
         */
        private boolean isPartialBlock(boolean blockEnd, String lastWord) {
            boolean partial = false;
            if (!blockEnd) {
               // The words are rejoined with single spaces and parsed, and the last statement
               // decides whether more input is needed.
               ISQLCommand cmd = ParseUtil.parseLast(String.join(" ", words));
               if (cmd != null) {
                   // A SCRIPT command keeps prompting until a block end is seen, once the last
                   // word is "script" or the text already spans lines.
                   if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_SCRIPT && (
                           "script".equalsIgnoreCase(lastWord) ||  line.indexOf('\n') >= 0)) {
                       // assume there is a multi-line script
                       partial = true;
                   } else if (cmd.getStmtType() != SQLCommand.StmtType.G_C_SQLPLUS && cmd.getStmtType() != SQLCommand.StmtType.G_C_USERDEFINED) {
                       // G_C_SQLPLUS and G_C_USERDEFINED commands never get here, so they never
                       // need continuation. A buffer ending in a newline means the last line
                       // entered was blank. For SQL where blank lines end statements, a terminator
                       // word is then appended to words and the statement counts as complete.
                       if (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL && treatBlankLineAsBlockTerminator() && line.endsWith("\n")) {
                           words.add("\n" + getBlockTerminator());
                       } else {
                           // Otherwise the statement is incomplete until it has a non-empty
                           // terminator.
                           partial = cmd.getStatementTerminator() == null || cmd.getStatementTerminator().isEmpty();
                       }
                   }
               }
            }
            return partial;
        }
        
        /**
         * With no context, or with SQLBLANKLINES off (the default when unset), a blank line ends a
         * statement.
         */
        private boolean treatBlankLineAsBlockTerminator() {
            return scriptRunnerContext == null || !scriptRunnerContext.getBooleanProperty("SQLBLANKLINES", "on", "off", false);
        }
        
        private String getBlockTerminator() {
            // Falls back to '.' when no context is set.
            return String.valueOf(scriptRunnerContext != null ? scriptRunnerContext.getCharProperty("BLOCKTERMINATOR", '.') : '.');
        }
        
        /**
         * Method to create a parsed line object. This is our enhanced version
         * of the default line representation object used by JLine. 
         * 
         * @return Enhanced or quoting-aware line
         */
        private CompletingParsedLine createParsedLine() {
            // words() hands out the live list, and escape returns candidates without quoting.
            return new CompletingParsedLine() {
                @Override
                public int wordIndex() {
                    return wordIndex;
                }
                @Override
                public String word() {
                    // Guards the -1 index, giving "" when the cursor is in no word.
                    return (wordIndex >= 0 && wordIndex < words.size()) ? words.get(wordIndex) : "";
                }
                @Override
                public int wordCursor() {
                    return wordCursor;
                }
                @Override
                public List<String> words() {
                    return words;
                }
                @Override
                public int cursor() {
                    return cursor;
                }
                @Override
                public String line() {
                    return line;
                }
                @Override
                public CharSequence escape(CharSequence candidate, boolean complete) {
                    return candidate;
                }
                @Override
                public int rawWordCursor() {
                    return rawWordCursor;
                }
                @Override
                public int rawWordLength() {
                    return rawWordLength;
                }
            };
        } 
    }
}
