/*
 * Reads one answer from the ConsoleService stored under "script.runner.jline", and returns null
 * when no console is stored. In normal mode the prompt gets a trailing space and, when a spool
 * buffer is set, the prompt and answer are copied into it, with hidden input masked. In silent
 * mode the prompt is empty and nothing is spooled.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline.handlers;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.IsATTYWrap;

public class SQLCliPromptedAcceptProvider
  implements IGetPromptedFieldProvider
{
  public String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide)
  {
    ConsoleService reader = (ConsoleService)ctx.getProperty("script.runner.jline");
    if (reader != null)
    {
      if (prompt == null) {
        prompt = "";
      }
      // For example, "Name" becomes "Name ", "Name " stays as it is, and "" stays empty. In silent
      // mode the prompt text is dropped entirely.
      String haveASpace = "";
      if (ctx.getProperty("script.runner.sqlplus.silent") == null)
      {
        haveASpace = prompt;
        if ((prompt != null) && (prompt.length() > 0) && (!prompt.endsWith(" "))) {
          haveASpace = haveASpace + " ";
        }
      }
      String fromConsole = null;
      try
      {
        if (ctx.getProperty("script.runner.sqlplus.silent") == null)
        {
          if (hide)
          {
            String extra = "";
            // In classic mode hidden input is masked with spaces and the spool shows no
            // characters. Otherwise input is masked with '*' and the spool gets one star per
            // character, so "tiger" becomes "*****".
            if ((ctx.getProperty("sqlplus.classic.mode") != null) && (Boolean.parseBoolean(ctx.getProperty("sqlplus.classic.mode").toString())))
            {
              fromConsole = reader.readInput(haveASpace, ' ');
            }
            else
            {
              fromConsole = reader.readInput(haveASpace, '*');
              if (fromConsole != null) {
                extra = fromConsole.replaceAll(".", "*");
              }
            }
            WrapListenBufferOutputStream existing = (WrapListenBufferOutputStream)ctx.getProperty("Spool.out.buffer");
            if (existing != null)
            {
              // The output stream is flushed before the copy so the spooled echo follows any
              // output already written.
              ctx.getOutputStream().flush();
              existing.write((haveASpace + extra + "\n").getBytes("UTF8"));
            }
          }
          else
          {
            fromConsole = reader.readInput(haveASpace);
            WrapListenBufferOutputStream existing = (WrapListenBufferOutputStream)ctx.getProperty("Spool.out.buffer");
            if (existing != null)
            {
              ctx.getOutputStream().flush();
              // A null read still spools the prompt line, so the spool keeps a record of the
              // question.
              if (fromConsole == null)
              {
                existing.write((haveASpace + "\n").getBytes("UTF8"));
              }
              else
              {
                existing.write((haveASpace + fromConsole + "\n").getBytes("UTF8"));
              }
            }
          }
        }
        else {
          // Silent mode reads with a space mask and a blank prompt.
          fromConsole = reader.readInput(haveASpace, ' ');
        }
      }
      catch (Exception e)
      {
        // Read or spool errors are passed to ExceptionHandler. The value read before the error is
        // still returned, or null when the read itself failed.
        ExceptionHandler.handleException(e);
      }
      return fromConsole;
    }
    return null;
  }
  
  /**
   * True only when input is hidden, IsATTYWrap.isSTDINATTY() returns 0, and the nomultilineaccept
   * property is unset.
   */
  boolean isMultiple(boolean isHide, ScriptRunnerContext ctx)
  {
    if ((isHide) && (IsATTYWrap.isSTDINATTY() == 0) && (ctx.getProperty("script.runner.nomultilineaccept") == null)) {
      return true;
    }
    return false;
  }
}
