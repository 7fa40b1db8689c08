/*
 * Loads a script file into the SQL*Plus-style statement buffer and optionally lists it.
 * handleEvent splits the command on whitespace and picks the filename and list flag by word count.
 * It resolves the name against the current directory through prependCD and appends the configured
 * default suffix when the name has no dot. It then tries the path directly, falling back to a
 * SQLPATH search. The buffer's result code decides whether the buffer is listed or a not-found
 * message is written. handleEvent returns true on every path, so GET counts as handled even with
 * bad syntax.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.plusplus.FileSystem;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;

public class GetCommand extends CommandListener implements IHelp{
    private static final String GET = "GET";
	private static final String FILE = "file";
	private static final String LIST = "list";
	private static final String NOLIST = "nolist";

    @Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String sqlpcmd = cmd.getSql().trim();
		String[] cmds = sqlpcmd.split("\\s+");
		// Listing is on by default, so a bare "GET name" shows the loaded buffer unless NOLIST is
		// given.
		boolean list = true;
		String filename = null;
		// The word count selects the syntax: "GET FILE a nolist" splits into four words, "GET a"
		// into two, and anything over four words is rejected with a usage message.
		switch (cmds.length){
		case 1: //GET
            ctx.write(Messages.getString("GetCommand.1")); //$NON-NLS-1$
		    ctx.write(getHelp());
		    return true;
		case 2: //GET filename
			filename = ctx.prependCD(cmds[1]);
			break;
		case 3:
			// With three words, a second word of FILE makes the third word the filename and keeps
			// listing on. Otherwise the second word is the filename and the third must be LIST or
			// NOLIST, compared without regard to case.
			if(cmds[1].toLowerCase().equals(FILE))filename = ctx.prependCD(cmds[2]);//GET FILE filename
			else {//GET filename nolist/list
				filename = ctx.prependCD(cmds[1]);
				if(cmds[2].toLowerCase().equals(NOLIST))list = false;
				else if(cmds[2].toLowerCase().equals(LIST))list = true;
				else {
				    ctx.write(Messages.getString("GetCommand.2")); //$NON-NLS-1$
				    return true;
				}
			}
			break;
		case 4://GET FILE filename nolist/list
			if(!cmds[1].toLowerCase().equals(FILE)) {
			    ctx.write(Messages.getString("GetCommand.3")); //$NON-NLS-1$
			    return true;
			}
			if(cmds[3].toLowerCase().equals(NOLIST))list = false;
			else if(cmds[3].toLowerCase().equals(LIST))list = true;
			else {
			    ctx.write(Messages.getString("GetCommand.4")); //$NON-NLS-1$
				return true;
			}
			filename = ctx.prependCD(cmds[2]);
			break;
		default:
		    ctx.write(Messages.getString("GetCommand.5")); //$NON-NLS-1$
			return true;
		}	
                
        // For example, "emp" with suffix "sql" becomes "emp.sql". A dot anywhere in the resolved
        // path, even in a directory name, counts as an extension and suppresses the suffix.
        if (filename.lastIndexOf(".") == -1) {
            String suffix = (String)ctx.getProperty("script.runner.file.suffix");
            if (suffix.length() > 0) {
                filename += "." + suffix;
            }
        }
        
        Path path = null;
        // A readable file at the given path wins. Otherwise SQLPATH is searched, and a null result
        // leaves the error as FILE_NOT_FOUND.
        if(Paths.get(filename).toFile().canRead()){
            path = Paths.get(filename);
        }else {
            path = FileUtils.getFileOnSQLPATH(ctx, filename, true);
        }   
                
        FileSystem.Results error = FileSystem.Results.FILE_NOT_FOUND;
        if (path != null) {
            // The buffer loads from the absolute path and receives the list flag and suffix; its
            // result code drives the switch below.
            error = ctx.getSQLPlusBuffer().getBufferSafe().get(path.toAbsolutePath().toString(), list, (String)ctx.getProperty("script.runner.file.suffix"));
        }

		switch(error){
		case OK:
			if(list){
			    if(isSqlPlus()) ctx.write(ctx.getSQLPlusBuffer().getBufferSafe().list());
			    else ctx.write(ctx.getSQLPlusBuffer().getBufferSafe().list(false));
			}
			break;
		case FILE_NOT_FOUND:
		case FILE_NOT_ACCESSIBLE:
			// The reported name gets the default suffix appended only when it still has no dot.
			String realFile = filename.lastIndexOf(".") > -1 ? filename : filename + "." + ctx.getProperty("script.runner.file.suffix");
			ctx.write(MessageFormat.format(Messages.getString("GetCommand.10"), realFile)); //$NON-NLS-1$
		default:
		}
		return true;
	}



	@Override
	public String getCommand() {
		return GET;
	}

    @Override
    public String getHelp() {
        // Help text is looked up by the command name "GET".
        return HelpMessages.getString(getCommand());
    }



    @Override
    public boolean isSqlPlus() {
        return true;
    }

}
