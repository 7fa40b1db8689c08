package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.utils.AttributedString;

/**
 * Shows the connected user name, read through the SQL*Plus _USER substitution variable, or "NOLOG"
 * when it is null or empty.
 */
public class UserNameComponent implements StatusBarComponent {
       
    @Override
    public String getName() {
        return "username";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("username");
    }
    
    @Override
    public void update(Context context) {
        String userName = context.getScriptRunnerContext().doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._USER.toString(), ScriptRunnerContext.SqlplusVariable._USER);
        if (userName == null || userName.equals("")) userName = "NOLOG";
        context.append(new AttributedString(userName));
    }
}
