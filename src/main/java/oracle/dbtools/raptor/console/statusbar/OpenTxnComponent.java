package oracle.dbtools.raptor.console.statusbar;

import java.sql.Connection;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

/**
 * Shows whether the current connection has a pending transaction: "Changes Pending", "None" or
 * "NOLOG".
 */
public class OpenTxnComponent implements StatusBarComponent {
    
    /**
     * Cached between updates; it is recomputed only when unset or when the refresh reason is
     * READ_INIT.
     */
    private String message;

    @Override
    public String getName() {
        return "txn";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("txn");
    }
    
    @Override
    public void update(Context context) {
        // Keystroke refreshes reuse the cached text, so the database is queried only at the start
        // of each read or on the first update.
        if (message==null || context.getReason() == Reason.READ_INIT) {
            Connection conn = context.getScriptRunnerContext().getCurrentConnection();
            if (conn != null) {
                message = (DBUtil.hasTransaction(context.getScriptRunnerContext().getCurrentConnection())) ? "Changes Pending" : "None";
            } else {
                message = "NOLOG";
            }
        }
        context.append(new AttributedString(message));
    }
}
