package oracle.dbtools.parser;

/**
 * The kinds of token that {@link LexerToken} carries.
 */
public enum Token {
    WS,
    COMMENT,
    LINE_COMMENT,
    QUOTED_STRING,
    DQUOTED_STRING,
    BQUOTED_STRING,
    DIGITS,
    OPERATION,
    IDENTIFIER,
    INCOMPLETE
}
