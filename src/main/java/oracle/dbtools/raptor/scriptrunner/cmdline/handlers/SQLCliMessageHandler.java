/*
 * Console message handler: notices print to standard output with null parts skipped, and
 * confirmations read an answer through the current context's prompted-field provider. When the
 * silent property is set, confirmations print the message with "(N)" and answer no without reading
 * anything.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline.handlers;

import java.awt.Component;
import java.io.Console;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.IMessageHandler;

public class SQLCliMessageHandler
  implements IMessageHandler
{
  /**
   * The answer counts only when it equals "y" ignoring case, so "Y" returns true while "yes", an
   * empty answer or null return false.
   */
  public boolean confirm(Component parent, String msg, String title, String help, String details)
  {
    print(title);
    print(details);
    String prompt = msg;
    ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
    if (ctx.getProperty("script.runner.sqlplus.silent") != null) {
      prompt = prompt + "(N)";
      print(prompt);
      return false;
    }
    prompt = prompt + "(Y/N)";
    
    String response = ctx.getPromptedFieldProvider().getPromptedField(ctx, prompt, false);
    return response != null && response.toLowerCase().equals("y") ? true : false;
  }
  
  /**
   * Maps the answer to 1 for y, 0 for n, and -1 for c, ignoring case. A null answer is treated as
   * n, and any other text also returns 0.
   */
  public int confirmOrCancel(Component parent, String msg, String title, String help)
  {
    print(title);

    String response = null;

    String prompt = msg;
    ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
    if (ctx.getProperty("script.runner.sqlplus.silent") != null) {
      prompt = prompt + "(N)";
      print(prompt);
      return 0;
    }
    prompt = prompt + "(Y/N/C)";
    response = ctx.getPromptedFieldProvider().getPromptedField(ctx, prompt, false);
    switch(response == null ? "n" : response.toLowerCase()) {
      case "y":
        return 1;
      case "n":
        return 0;
      case "c":
        return -1;
    }
    return 0;
  }
  
  public void information(Component parent, String msg, String title, String help, String details)
  {
    print(msg, title, help, details);
  }
  
  public void error(Component parent, String msg, String title, String help, String details)
  {
    print(msg, title, help, details);
  }
  
  public void critical(Component parent, String msg, String title, String help, String details)
  {
    print(msg, title, help, details);
  }
  
  protected String readLine()
  {
    Console console = System.console();
    return console.readLine();
  }
  
  protected void print(String msg, String title, String help, String details)
  {
    print(title);
    print(msg);
    print(details);
  }
  
  /**
   * A null line prints nothing, so absent titles or details leave no blank lines.
   */
  protected void print(String line)
  {
    if (line != null) {
      System.out.println(line);
    }
  }
}
