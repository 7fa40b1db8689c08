/*
 * Keeps code scan settings in two context properties, set by SET CODE or SET CODESCAN:
 * "sqlcl.codescan.all" holds the ALL or NONE summary, and "sqlcl.codescan.SQLINJECTION" holds the
 * single check. SHOW prints them, and getStoreCommand turns them back into one SET command. Both
 * read the same properties and treat an absent SQLINJECTION value as on.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

public class SetCodescan extends CommandListener implements 	IHelp, IShowCommand, IStoreCommand
{
    private static final String SQLINJECTION = "sqlinjection";
    private static final String ALL = "all";
    private static final String NONE = "none";
    private static final String OFF = "off";
    private static final String ON = "on";

    @Override
    public String getCommand()
    {
        return "CODESCAN";
    }

    @Override
    public String getHelp()
    {
        return HelpMessages.getString("SETCODESCAN");
    }
    
    @Override
    public boolean isSqlPlus()
    {
        return false;
    }
    boolean bad = false;

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
    {
        // Words are split on whitespace, so "set codescan all" becomes three words and options
        // begin at index 2.
        String[] bits =  cmd.getSql().split("\\s+");
        if (bits.length < 2)
            return false;
        if (!bits[0].toLowerCase().equals("set"))
            return false;
        if (!bits[1].toLowerCase().equals("code") && !bits[1].toLowerCase().equals("codescan")) 
            return false;
        
        int recognized = 2;
        try{
            // Options are applied left to right, so a later one overrides an earlier one. Example:
            // "set codescan none sqlinjection on" first stores NONE and false, then removes the
            // summary and stores true.
            while (recognized < bits.length)
            {
                switch (bits[recognized].toLowerCase())
                {
                case ALL:
                    recognized ++;
                    ctx.putProperty("sqlcl.codescan." + ALL, ALL);
                    ctx.putProperty("sqlcl.codescan.SQLINJECTION", true);
                    break;
                case NONE:
                    recognized ++;
                    ctx.putProperty("sqlcl.codescan." + ALL, NONE);
                    ctx.putProperty("sqlcl.codescan.SQLINJECTION", false);
                    break;
                // SQLINJECTION needs ON or OFF after it; either one removes the ALL/NONE summary,
                // so SHOW and the stored command report the single setting.
                case SQLINJECTION:
                    recognized ++;
                    switch (bits[recognized].toLowerCase())
                    {
                    case ON:
                        recognized ++;
                        ctx.removeProperty("sqlcl.codescan." + ALL);
                        ctx.putProperty("sqlcl.codescan.SQLINJECTION", true);
                        break;
                    case OFF:
                        recognized ++;
                        ctx.removeProperty("sqlcl.codescan." + ALL);
                        ctx.putProperty("sqlcl.codescan.SQLINJECTION", false);
                        break;
                    default:
                        ctx.write("Invalid SET CODESCAN SQLINJECTION option\n"); 
                        ctx.write(getHelp());
                        return true;
                    }
                    break;
                default:
                    ctx.write("Invalid SET CODESCAN option\n");
                    ctx.write(getHelp());
                    return true;
                }
            }
        }catch (ArrayIndexOutOfBoundsException ex)
        {
            ctx.write("Invalid SET CODESCAN option\n");
            ctx.write(getHelp());
            return true;
        }
        // A command with no options after the name changes nothing but still counts as handled.
        return true;
    }
    
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
    {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
    {
    }

    @Override
    public String[] getShowAliases() {
        return new String[] {"code", "codescan"};
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx,
            ISQLCommand cmd)
    {
        // The summary word is printed after CODESCAN only while ALL or NONE is in effect.
        Object allObj = ctx.getProperty("sqlcl.codescan." + ALL);
        ctx.write("CODESCAN");
        if (allObj instanceof String)
        {
            String all = (String)allObj;
            ctx.write(" " + all);
        }   
        ctx.write("\n");
        
        Object sqlinjObj = ctx.getProperty("sqlcl.codescan.SQLINJECTION");
        // A missing value means the check was never set and counts as on; other values go through
        // Boolean.parseBoolean, so anything except "true", in any case, is off.
        boolean sqlinj = sqlinjObj == null ? true : Boolean.parseBoolean(sqlinjObj.toString());
        ctx.write("\t" + SQLINJECTION + " " + (sqlinj ? ON : OFF) + "\n");
        return true;
    }

    @Override
    public boolean needsDatabase()
    {
        return false;
    }

    @Override
    public boolean inShowAll()
    {
        return true;
    }
    
    /**
     * A stored summary wins and yields a single line such as "set codescan all"; otherwise the
     * line restores the SQLINJECTION setting, defaulting to on.
     */
    public String getStoreCommand(ScriptRunnerContext ctx)
    {
        Object allObj = ctx.getProperty("sqlcl.codescan." + ALL);
        if (allObj instanceof String)
        {
            String all = (String)allObj;
            return "set codescan " +  all + "\n";
        }     

        Object sqlinjObj = ctx.getProperty("sqlcl.codescan.SQLINJECTION");
        boolean sqlinj = sqlinjObj == null ? true : Boolean.parseBoolean(sqlinjObj.toString());
        return "set codescan " + SQLINJECTION + " " + (sqlinj ? ON : OFF) + "\n";
    }
}
