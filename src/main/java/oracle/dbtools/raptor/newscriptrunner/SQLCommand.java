/*
 * Holds one statement as ParseUtil.split produces it: its type and subtype, the text as typed, the
 * text without its terminator, and the terminator. All values are fixed at construction.
 */
package oracle.dbtools.raptor.newscriptrunner;

/**
 * A statement as the script is split into them.
 */
public class SQLCommand implements ISQLCommand {
    public enum StmtType {
        G_C_SQL, G_C_PLSQL, G_C_SQLPLUS, G_C_USERDEFINED, G_C_UNKNOWN
    }

    public enum StmtSubType {
        G_S_SCRIPT, G_S_FORALLSTMTS_STMTSUBTYPE, G_S_UNKNOWN
    }

    private final StmtType stmtType;
    private final StmtSubType stmtSubType;
    private final String sqlOrig;
    private final String sql;
    private final String terminator;

    public SQLCommand(StmtType stmtType, StmtSubType stmtSubType, String sqlOrig, String sql, String terminator) {
        this.stmtType = stmtType;
        this.stmtSubType = stmtSubType;
        this.sqlOrig = sqlOrig;
        this.sql = sql;
        this.terminator = terminator;
    }

    @Override
    public String getSQLOrig() {
        return sqlOrig;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getLoweredTrimmedNoWhitespaceSQL() {
        // Removes every white-space run, inside the text too. For example, "SELECT  *\nFROM t"
        // becomes "select*fromt".
        return sql.toLowerCase().replaceAll("\\s+", "");
    }

    @Override
    public String getStatementTerminator() {
        return terminator;
    }

    @Override
    public StmtType getStmtType() {
        return stmtType;
    }

    @Override
    public StmtSubType getStmtSubType() {
        return stmtSubType;
    }

    @Override
    public String toString() {
        // Uses the text as typed, terminator included.
        return stmtType + ": " + sqlOrig;
    }
}
