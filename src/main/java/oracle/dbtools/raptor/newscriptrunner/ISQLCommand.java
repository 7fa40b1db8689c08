package oracle.dbtools.raptor.newscriptrunner;

/**
 * One statement of a script.
 */
public interface ISQLCommand {
    /** @return the text as typed, terminator included */
    String getSQLOrig();

    /** @return the text without its terminator */
    String getSql();

    /** @return the text without its terminator, lower-cased and without white space */
    String getLoweredTrimmedNoWhitespaceSQL();

    /** @return ";", "/" or "" */
    String getStatementTerminator();

    SQLCommand.StmtType getStmtType();

    SQLCommand.StmtSubType getStmtSubType();
}
