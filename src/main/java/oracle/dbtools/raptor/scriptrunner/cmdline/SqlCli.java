/*
 * Starts the command line: it parses the options, then exits with status 1 on a bad option or with
 * status 0 after printing help or the version. It then makes a context current, fills it from the
 * options, builds the console on it, creates the runner, installs connection support, connects,
 * runs the start file, and then reads commands interactively or runs the piped input. Every piece
 * shares the one context. Connection support is installed before connect, which registers the
 * details with the installed support. History is saved and the process exits with status 0
 * whatever the commands returned.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionSupport;
import oracle.dbtools.plusplus.connections.db.SqlclConnectionSupport;
import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HistoryService;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext.SqlplusVariable;
import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliPromptedAcceptProvider;
import oracle.dbtools.raptor.scriptrunner.commands.ShowVersion;

/**
 * The start of the program: sql [options] [user[/password][@identifier]] [@file [arguments]]
 */
public class SqlCli
{
  public static void main(String[] args)
  {
    SQLCliOptions.setArgs(args);
    SQLCliOptions.processOptions(args);
    if (SQLCliOptions.isBadOption()) {
      System.out.println(SQLCliOptions.getBadOption());
      System.exit(1);
    }
    if (SQLCliOptions.isOptionUsed(SQLCliOptions.HELP)) {
      System.out.print(Messages.getString("SqlCli.usage"));
      System.exit(0);
    }
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    if (SQLCliOptions.isOptionUsed(SQLCliOptions.VERSION)) {
      // The version is printed with no connection and no command, before the context is made
      // current.
      new ShowVersion().handleShow(null, ctx, null);
      System.exit(0);
    }
    ScriptRunnerContext.setCurrentContext(ctx);
    SQLCliOptions.populateContextWithOptions(ctx);
    ConsoleService console = openConsole(ctx, ConsoleService.builder());
    ScriptRunner runner = new ScriptRunner(ctx);
    new SqlclConnectionSupport().install();
    if (SQLCliOptions.getConnectString() != null) {
      connect(ctx, SQLCliOptions.getConnectString());
    }
    String file = SQLCliOptions.getFileName();
    if (file != null && !file.isEmpty()) {
      try {
        // The file path is resolved through prependCD, read whole and decoded with the context's
        // encoding. An unreadable file writes fileMissing, and startup goes on.
        runner.run(new String(Files.readAllBytes(Paths.get(ctx.prependCD(file))), ctx.getEncoding()));
      }
      catch (IOException e) {
        ctx.write(MessageFormat.format(Messages.getString("SqlCli.fileMissing"), file));
      }
    }
    // The interactive loop checks isExited itself. Piped input is run only when the start file did
    // not EXIT.
    if (console.interactive()) {
      readCommands(ctx, console, runner);
    }
    else if (!runner.isExited()) {
      runner.run(console.readPiped());
    }
    console.getHistoryService().saveHistory();
    try {
      console.close();
    }
    catch (IOException e) {
      // exiting anyway
    }
    System.exit(0);
  }

  /**
   * Builds the console on the context, with the prompted-field provider that asks through it, and its history's
   * settings.
   */
  public static ConsoleService openConsole(ScriptRunnerContext ctx, ConsoleService.Builder builder)
  {
    // The provider is set here because connect asks it for a missing password.
    ctx.setPromptedFieldProvider(new SQLCliPromptedAcceptProvider());
    // no sqlclBuffer: the console would write each command into it, `/` included
    ConsoleService console = builder.scriptRunnerContext(ctx).build();
    ctx.putProperty("script.runner.jline", console);
    HistoryService history = console.getHistoryService();
    history.setDefaultFilter(SQLCliOptions.getBaseHistoryBlacklist());
    // Any value of sqlcl.batch.nohistory, even an empty one, disables history.
    history.setDisabled(ctx.getProperty("sqlcl.batch.nohistory") != null);
    history.honourSettings();
    return console;
  }

  /**
   * Reads commands at the SQL> prompt (none when silent) and runs them, until EXIT or the end of input.
   */
  public static void readCommands(ScriptRunnerContext ctx, ConsoleService console, ScriptRunner runner)
  {
    // When the silent property is present at all, the prompt is empty.
    String prompt = ctx.getProperty("script.runner.sqlplus.silent") != null ? "" : "SQL> ";
    ConsoleService.Command command;
    while (!runner.isExited() && (command = console.readCommand(prompt)) != null) {
      long start = System.currentTimeMillis();
      // The elapsed time and the outcome go back to the console command through onComplete.
      boolean success = runner.run(command.completedLine());
      command.onComplete(System.currentTimeMillis() - start, success);
    }
  }

  /**
   * Opens user[/password][@identifier]: the identifier is the JDBC URL when it starts with jdbc:, else a thin
   * driver's connect identifier.
   */
  static void connect(ScriptRunnerContext ctx, String connectString)
  {
    // Splits at the first '@' and then at the first '/'. "hr/pw@//db:1521/orcl" gives user hr,
    // password pw and identifier "//db:1521/orcl", which becomes
    // "jdbc:oracle:thin:@//db:1521/orcl".
    int at = connectString.indexOf('@');
    String identifier = at >= 0 ? connectString.substring(at + 1) : "";
    String credentials = at >= 0 ? connectString.substring(0, at) : connectString;
    int slash = credentials.indexOf('/');
    String user = slash >= 0 ? credentials.substring(0, slash) : credentials;
    String password = slash >= 0 ? credentials.substring(slash + 1) : null;
    IGetPromptedFieldProvider provider = ctx.getPromptedFieldProvider();
    // The password is prompted for only when there is no slash; "hr/" gives an empty password
    // without a prompt.
    if (password == null && provider != null) {
      password = provider.getPromptedField(ctx, Messages.getString("SqlCli.password"), true);
    }
    // Without '@' the identifier is empty and the URL is just "jdbc:oracle:thin:@".
    String url = identifier.startsWith("jdbc:") ? identifier : "jdbc:oracle:thin:@" + identifier;
    try {
      ConnectionDetails details = new ConnectionDetails(url, user, password);
      Connection conn = details.getConn(true);
      // Autocommit is off, so changes stay uncommitted until an explicit commit.
      conn.setAutoCommit(false);
      ctx.setCurrentConnection(conn);
      ctx.setSqlplusVariable(SqlplusVariable._USER, user.toUpperCase());
      ctx.setSqlplusVariable(SqlplusVariable._CONNECT_IDENTIFIER, identifier);
      if (ConnectionSupport.getInstalled() != null) {
        ConnectionSupport.getInstalled().getConnectionStoreBridge().addConnection(details);
      }
    }
    catch (IllegalStateException | SQLException e) {
      ctx.write(e.getMessage() + "\n");
    }
  }
}
