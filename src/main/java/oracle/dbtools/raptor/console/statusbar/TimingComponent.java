package oracle.dbtools.raptor.console.statusbar;

import java.sql.Connection;

import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

/**
 * Shows the elapsed-time value stored in the script runner's TIMINGELAPSED property, recomputed on
 * every update.
 */
public class TimingComponent implements StatusBarComponent {
    
    private String message;

    @Override
    public String getName() {
        return "timing";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("timing");
    }
    
    @Override
    public void update(Context context) {
        Object timing = context.getScriptRunnerContext().getProperty("TIMINGELAPSED");
        Connection conn = context.getScriptRunnerContext().getCurrentConnection();
        // Without a connection "NOLOG" is shown even when a timing value exists; with a connection
        // but no value, "No time" is shown.
        if (conn != null) {
            message = (timing!=null) ? timing.toString() : "No time";
        } else {
            message = "NOLOG";
        }
        context.append(new AttributedString(message));
    }
}
