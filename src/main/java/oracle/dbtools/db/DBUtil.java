package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Questions asked of a database connection.
 */
public class DBUtil {
    private DBUtil() {
    }

    /**
     * @return true when the connection holds changes that are not committed (false on error)
     */
    public static boolean hasTransaction(Connection conn) {
        try (PreparedStatement stmt = conn.prepareStatement("select dbms_transaction.local_transaction_id from dual");
                ResultSet rs = stmt.executeQuery()) {
            return rs.next() && rs.getString(1) != null;
        } catch (SQLException e) {
            return false;
        }
    }
}
