package oracle.dbtools.raptor.console.impl;

import java.io.File;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.builtins.Completers;
import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

/**
 * For @NAME, @@NAME, !NAME, START NAME, HOST NAME, LOAD NAME, CD NAME, SAVE NAME,
 * GET NAME, and STORE NAME, do file name completion relative to the current
 * CD path. Other commands are left to the other completers.
*/
public class SqlclFileNameCompleter implements Completer {

  private final ScriptRunnerContext _ctx;
  private final Completer jlineCompleter = new Completers.FileNameCompleter();

  public SqlclFileNameCompleter(ScriptRunnerContext ctx) {
    this._ctx = ctx;
  }

  @Override
  public void complete(LineReader reader, ParsedLine pl, List<Candidate> list) {

    List<String> words = pl.words();

    if (words.isEmpty()) {
      // Complete nothing. Wait for something.
    } else {
      // Trimmed and lower-cased, so command matching ignores case.
      String firstWord = words.get(0).trim().toLowerCase();
      switch(firstWord) {
        // built-in SQLcl commands
        case "start":
        case "host":
        case "load":
        case "cd": // cd can set the cwd to /Users for example
          invokeCompleter(reader, pl, list);
        break;

        // other SQLcl commands
        case "get":
        case "save":
        case "store":
          invokeCompleter(reader, pl, list);
        break;

        // just SQL*plus
        case "@":
        case "!":
        case "@@":
          // While the cursor is still on the command word, the command itself is offered, so no
          // file names are proposed for it.
          if (pl.wordIndex() == 0) {
            list.add(new Candidate(firstWord));
          } else {
            invokeCompleter(reader, pl, list);
          }
        break;

        default:
          // do not override parent/child Completer behavior
          // unless command requires filenames
        break;
      }
    }
  }
  
  private void invokeCompleter(LineReader reader, ParsedLine pl, List<Candidate> list) {
    // The JLine completer resolves relative paths against user.dir, so it is switched to the CD
    // path and restored in finally. The change is process-wide for the duration.
    String userDir = System.getProperty("user.dir");
    String cdPath = getCdPath();
    boolean setUserDir = cdPath != null && !cdPath.equals(userDir);
    if (setUserDir) {
      System.setProperty("user.dir", cdPath);
    }
    try {
      jlineCompleter.complete(reader, pl, list);
    } finally {
      if (setUserDir) {
        System.setProperty("user.dir", userDir);
      }
    }
  }

  private String getCdPath() {
    String cdPath = null;
    Object pathProperty = _ctx.getProperty("script.runner.cd_command");
    if (pathProperty != null) {
      // The property may hold several path-separated entries. Only the first is used, so "/a:/b"
      // on Unix gives "/a".
      String[] pathArray = pathProperty.toString().split(File.pathSeparator);
      if (pathArray.length > 0) {
        cdPath = pathArray[0];
      }
    }
    return cdPath;
  }
}
