/*
 * Shows the current connect identifier, read through the SQL*Plus _CONNECT_IDENTIFIER substitution
 * variable, or "NOLOG" when there is none.
 */
package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.utils.AttributedString;

public class DbIdComponent implements StatusBarComponent {
    
    @Override
    public String getName() {
        return "dbid";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("dbid");
    }
    
    @Override
    public void update(Context context) {
        String connectId = context.getScriptRunnerContext().doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER);
        // Null and empty results both display as NOLOG.
        if (connectId == null || connectId.equals("")) connectId = "NOLOG";
        context.append(new AttributedString(connectId));
    }
}
