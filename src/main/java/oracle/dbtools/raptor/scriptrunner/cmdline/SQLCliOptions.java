/*
 * Parses a SQL command-line client's arguments into static state and later copies that state into
 * a ScriptRunnerContext. processOptions walks the argument array and calls processOption on each
 * argument until one containing '@' ends option parsing. What remains is read in order as a
 * connect string with an optional 'as <role>', an optional edition clause, a script name and the
 * script's arguments. All results live in static fields, so the whole process shares one parse
 * state, and processOptions must run before populateContextWithOptions reads the options list.
 * Problems are not thrown but recorded through setBadOption, for the caller to check with
 * isBadOption; a few URL helpers test whether a script location yields at least one byte.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.plusplus.JDBCHelper;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.util.Logger;

public class SQLCliOptions
{
  // List of options that sqlcl uses
  public static String commandlineArg = "";
  /**
   * Flag names recorded by processOption. Short spellings are stored under their long form, so -s
   * is kept as -silent, and restrict levels are stored as the bare digits "1" to "4".
   * populateContextWithOptions and isOptionUsed read this list.
   */
  public static ArrayList<String> options = new ArrayList();

  /**
   * Values that follow -sshhost, -sshkey, -cloudconfig and -proxy, each keyed by the option name
   * itself.
   */
  public static Properties properties = new Properties();
  public static final String LOGGING = "-verbose";
  public static final String H = "-h";
  public static final String HELP = "-help";
  public static final String L = "-l";
  public static final String LOGON = "-logon";
  public static final String R = "-r";
  public static final String RESTRICT = "-restrict";
  /**
   * Restriction levels are stored in options after -r or -restrict; populateContextWithOptions
   * maps the digit, not the flag, to a RunnerRestrictedLevel.
   */
  public static final String R1 = "1";
  public static final String R2 = "2";
  public static final String R3 = "3";
  public static final String R4 = "4";

  public static final String S = "-s";
  public static final String SILENT = "-silent";

  public static final String V = "-v";
  public static final String VERSION = "-version";
  public static final String N = "-n";
  public static final String NOHISTORY = "-nohistory";
  public static final String NOUPDATES = "-noupdates";

  /**
   * /nlog and -nolog are both recorded in options as /nolog, so later code checks only NOLOG.
   */
  public static final String NOLOG = "/nolog";
  public static final String NOLOG1 = "/nlog";
  public static final String NOLOG2 = "-nolog";
  public static final String OCI = "-oci";
  public static final String THIN = "-thin";
  public static final String NOLOGINFILE = "-nologinfile";
  private static final String AT = "@";
  private static final Object AS = "as";
  /**
   * Roles accepted after 'as' following the connect string, matched case-insensitively in
   * processOptions.
   */
  private static final String[] ASROLES = {"sysdba", "sysbackup", "sysdg", "syskm", "sysasm", "sysoper"};
  private static final CharSequence SYSBACKUP = "sysbackup";

  public static final String CLOUDCONFIG = "-cloudconfig";
  public static final String PROXY = "-proxy";
  public static final String XHIDEBANNERS = "-x";
  public static final String COMPATIBILITY = "-compatibility";
  public static final String NOLOGINTIME = "-nologintime";

  /**
   * Only stored and returned through setAtCount and getAtCount; the parsing in this class does not
   * read it.
   */
  private static int atcount = 0;
  private static String connectString;
  private static String filename;
  private static String edition;
  private static ArrayList<String> variables = new ArrayList<String>();
  private static String asRole = "";
  private static boolean assysbackup = false;

  public static final String SSHHOST = "-sshhost";
  public static final String SSHKEY = "-sshkey";
  private static final String NLS_LANG = "NLS_LANG";

  static String[] realOption = {SSHHOST, SSHKEY, OCI, THIN, NOLOGINFILE, NOLOG, NOLOG1, NOLOG2, VERSION, V, SILENT, S, RESTRICT, R, LOGGING, LOGON, L, HELP, H, COMPATIBILITY, XHIDEBANNERS};

  /**
   * Null means no problem was recorded. Each setBadOption call overwrites the previous message, so
   * only the latest one survives a parse.
   */
  private static String badOption;

  /**
   * Set once an argument containing '@' is seen; from then on processOption returns -2 for every
   * argument. processOptions resets it at the start of each parse.
   */
  private static boolean finishedOptions = false;
  /**
   * Holds the version given after -compatibility, and only when that version passed the check in
   * processOption; otherwise it stays null.
   */
  private static String s_compatability;

  public SQLCliOptions()
  {
    super();
  }

  /**
   * Joins the arguments with a space after each one, so ["-s","a@b"] becomes "-s a@b ".
   * getArgsArray splits this back on whitespace, so an argument that itself contained spaces comes
   * back as several tokens.
   */
  public static void setArgs(String[] cmdLineArgs)
  {
    StringBuilder sb = new StringBuilder();
    for (int index = 0; index < cmdLineArgs.length; index++) {
      String arg = cmdLineArgs[index] + " ";
      sb.append(arg);
    }
    commandlineArg = sb.toString();
  }

  public static String getArgsString()
  {
    return commandlineArg;
  }

  public static String[] getArgsArray()
  {
    // StringTokenizer with its default delimiters splits on spaces, tabs and line breaks and
    // yields no empty tokens, so the trailing space left by setArgs adds no extra element.
    StringTokenizer st = new StringTokenizer(commandlineArg);
    String[] args = new String[st.countTokens()];
    int index = 0;
    while (st.hasMoreElements()) {
      args[index] = st.nextToken();
      index++;
    }
    return args;
  }

  public static void setAtCount(int i)
  {
    atcount = i;
  }

  public static int getAtCount()
  {
    return atcount;
  }

  /**
   * Decides whether a leading double quote closes around a quoted user name. It returns true when
   * the second quote is the last character or is followed by '/', '@' or whitespace. For example
   * "\"Scott\"/pw@db" gives true, while "\"abc" has no second quote and gives false.
   */
  private static boolean isDQuotedUsername(String connect)
  {
    if (connect.length() < 2) {
      return false;
    }
    //  find the NEXT quote
    //  if it's not at the end, what is the char afterwards
    //  if that's '@', that's an end quote folowed by '@'
    //  if it's a '/' then that's a username
    int nextDQuote = connect.indexOf('\"', 1);
    if (nextDQuote == -1) {
      return false;
    }
    if (nextDQuote == connect.length() - 1) {
      //if the second quote is at the end then 
      //this has to be an odd number of quotes
      return true;
    }
    char after = connect.charAt(nextDQuote + 1);
    if (after == '/') {
      return true;
    }
    if (after == '@') {
      return true;
    }
    if (Character.isWhitespace(after)) {
      return true;
    }
    return false;
  }

  /**
   * Counts only the '/' characters outside double quotes by tracking quote parity, so "\"a/b\"/pw"
   * counts one. Null gives zero.
   */
  private static int slashesBeforeAt(String s)
  {
    int dquote = 0;
    int slash = 0;
    if (s == null) {
      return 0;
    }
    for (char c : s.toCharArray()) {
      switch (c) {
      case '"':
        dquote++;
        break;
      case '/':
        if (dquote % 2 == 0) {
          slash++;
        }
        break;
      default:
        break;
      }
    }
    return slash;
  }

  /**
   * Drops a leading double quote when the string does not also end with one and that quote does
   * not close a quoted user name, so "\"scott/tiger@db" becomes "scott/tiger@db". A bad option is
   * then recorded when more than one unquoted slash comes before the first '@': "a/b/c@db" has
   * two.
   */
  public static void setConnectString(String connect)
  {
    if (connect != null && connect.startsWith("\"") && !connect.endsWith("\"") && connect.length() > 1 && !isDQuotedUsername(connect)) {
      connectString = connect.substring(1);
    } else {
      connectString = connect;
    }
    //expect at most one slash before DB
    String s = connectString.substring(0, connectString.indexOf('@') != -1 ? connectString.indexOf('@') : connectString.length());
    if (slashesBeforeAt(s) > 1) {
      String msg = Messages.getString("SQLCliOptions.4");
      setBadOption(MessageFormat.format(msg, connectString));
    }

  }

  public static String getConnectString()
  {
    return connectString;
  }

  public static String getFileName()
  {
    return filename;
  }

  /**
   * Stores the given list itself. main empties it in place through getFileArguments between its
   * test runs.
   */
  public static void setFileArguments(ArrayList<String> args)
  {
    variables = args;
  }

  public static ArrayList<String> getFileArguments()
  {
    return variables;
  }

  public static void setFileName(String arg)
  {
    String aFileName = "";
    if (arg != null) {
      if (arg.indexOf("@") == 0) {
        aFileName = arg.substring(1);
      } else {
        aFileName = arg;
      }

      File f = new File(aFileName);
      int lastAnySlash = aFileName.lastIndexOf("/");
      int lastBSlash = aFileName.lastIndexOf("\\");
      if (lastBSlash > lastAnySlash) {
        lastAnySlash = lastBSlash; // last slash can be either
      }
      // if it's not a file and there is no period after the last slash make it
      // a full filename.
      if (!f.exists() && aFileName.lastIndexOf(".") <= lastAnySlash) {
        aFileName += ".sql";
      }
    }
    filename = aFileName;
  }

  // Handles one argument; returns how many arguments were consumed, or a negative value if it is not an option.
  private static int processOption(String[] arguments, int index)
  {
    String currArg = arguments[index];
    int skip = 0;
    // Returns -2 without looking at the argument. processOptions neither reports nor removes it,
    // so it stays in the list for positional parsing.
    if (finishedOptions) {
      return -2;
    }
    // The argument holding '@' still goes through the switch below. It normally reaches default,
    // which returns -2 because finishedOptions is now set, so it is kept as positional rather than
    // reported as unknown.
    if (currArg.startsWith(AT) || currArg.contains(AT)) {
      finishedOptions = true;
    }
    if (currArg != null) {
      // Matching uses the lowercased argument, so -SILENT and -Silent both match.
      switch (currArg.toLowerCase()) {
      case L:
        if (!options.contains(LOGON)) {
          options.add(LOGON);
        }
        // A skip of 1 tells processOptions to drop only this argument from its positional list.
        skip = 1;
        break;
      case LOGON:
        if (!options.contains(LOGON)) {
          options.add(LOGON);
        }
        skip = 1;
        break;
      case H:
        if (!options.contains(HELP)) {
          options.add(HELP);
        }
        skip = 1;
        break;
      case HELP:
        if (!options.contains(HELP)) {
          options.add(HELP);
        }
        skip = 1;
        break;
      case NOLOGINTIME:
        if (!options.contains(NOLOGINTIME)) {
          options.add(NOLOGINTIME);
        }
        skip = 1;
        break;
      case NOUPDATES:
        if (!options.contains(NOUPDATES)) {
          options.add(NOUPDATES);
        }
        skip = 1;
        break;
      case V:
        if (!options.contains(VERSION)) {
          options.add(VERSION);
        }
        skip = 1;
        break;
      case VERSION:
        if (!options.contains(VERSION)) {
          options.add(VERSION);
        }
        skip = 1;
        break;
      case N:
        if (!options.contains(NOHISTORY)) {
          options.add(NOHISTORY);
        }
        skip = 1;
        break;
      case NOHISTORY:
        if (!options.contains(NOHISTORY)) {
          options.add(NOHISTORY);
        }
        skip = 1;
        break;

      case S:
        if (!options.contains(SILENT)) {
          options.add(SILENT);
        }
        skip = 1;
        break;
      case SILENT:
        if (!options.contains(SILENT)) {
          options.add(SILENT);
        }
        skip = 1;
        break;
      case XHIDEBANNERS:
        if (!options.contains(XHIDEBANNERS)) {
          options.add(XHIDEBANNERS);
        }
        skip = 1;
        break;
      case COMPATIBILITY:
      case "-c":
        if (!options.contains(COMPATIBILITY)) {
          options.add(COMPATIBILITY);
        }
        skip = 1;
        // With no following argument the flag is still recorded, but no version is read, so
        // s_compatability keeps its old value and skip stays 1.
        if (index < arguments.length - 1) {
          // need to look ahead to see the version string
          String input = arguments[index + 1];
          // Accepts one to three dot-separated parts of digits, where only the last part may be
          // '*'. "19.3", "7.3.4" and "19.*" match; "19.*.1" and "v19" do not.
          String regex = "^(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)$";
          // Compile regular expression
          Pattern pattern = Pattern.compile(regex);
          // Match regex against input
          Matcher matcher = pattern.matcher(input);
          boolean fail = false;
          if (matcher.matches()) {
            String[] bits = input.split("\\.");
            // if it's anything other than digit.digit or digit.digit.digit
            if (bits.length != 2 && bits.length != 3) {
              String msg = "";
              // A bare number such as "19" reaches here with one part and gets its own message.
              if (bits.length == 1) {
                msg = Messages.getString("SQLCliOptions.13");
              } else {
                msg = Messages.getString("SQLCliOptions.11");
              }
              setBadOption(msg);
            } else {
              // Joins the major and minor digits into one number, reading '*' as 0. "7.3" gives
              // 73, "19.*" gives 190 and "12.2.0" gives 122. Anything below 73 fails.
              int majormin = Integer.parseInt(bits[0] + bits[1].replace("*", "0"));
              if (majormin < 73) {
                fail = true;
              }
              if (bits.length > 2) {
                String patch = bits[2];
                // At exactly 73, a numeric patch below 4 fails. "7.3.3" is rejected, "7.3.4" and
                // "7.3.*" pass, and a two-part "7.3" has no patch to check and passes.
                if (majormin == 73 && !patch.equals("*")) {
                  // if it's anything < 4 fail
                  if (Integer.parseInt(patch) < 4) {
                    fail = true;
                  }
                }
              }
              if (!fail) {
                setCompatability(arguments[index + 1]);
              } else {
                String msg = Messages.getString("SQLCliOptions.11");
                setBadOption(msg);
              }
            }
          } else {
            // misc not matching issues
            String msg = Messages.getString("SQLCliOptions.12");
            setBadOption(MessageFormat.format(msg, arguments[index] + " " + input));
          }
          // The version argument is consumed whatever the outcome, so a rejected value is not
          // later taken as a connect string.
          skip = 2;
        }
        break;
      case R:
      case RESTRICT:
        if (!options.contains(RESTRICT)) {
          options.add(RESTRICT);
        }
        skip = 1;
        // A following integer from 1 to 4 is stored as that level's digit and consumed. Any other
        // integer is reported and sets skip to -1, after which processOptions records its
        // unknown-option message for the flag in place of this one. A non-number is reported but
        // not consumed, leaving skip at 1.
        if (index < arguments.length - 1) {
          // need to look ahead to see the level
          try {
            int rlevel = Integer.parseInt(arguments[index + 1]);
            skip = 2;
            switch (rlevel) {
            case 1:
              if (!options.contains(R1)) {
                options.add(R1);
              }
              break;
            case 2:
              if (!options.contains(R2)) {
                options.add(R2);
              }
              break;
            case 3:
              if (!options.contains(R3)) {
                options.add(R3);
              }
              break;
            case 4:
              if (!options.contains(R4)) {
                options.add(R4);
              }
              break;
            default:
              String msg = Messages.getString("SQLCliOptions.14");
              setBadOption(MessageFormat.format(msg, arguments[index] + " " + arguments[index + 1]));
              skip = -1;
              break;
            }
          } catch (java.lang.NumberFormatException e) {
            String msg = Messages.getString("SQLCliOptions.16");
            setBadOption(MessageFormat.format(msg, arguments[index] + " " + arguments[index + 1]));
          }

        }
        break;
      case OCI:
        if (!options.contains(OCI)) {
          options.add(OCI);
        }
        skip = 1;
        break;
      case THIN:
        if (!options.contains(THIN)) {
          options.add(THIN);
        }
        skip = 1;
        break;

      case NOLOGINFILE:
        if (!options.contains(NOLOGINFILE)) {
          options.add(NOLOGINFILE);
        }
        skip = 1;
        break;
      case NOLOG:
        if (!options.contains(NOLOG)) {
          options.add(NOLOG);
        }
        skip = 1;
        break;
      case NOLOG1:
        if (!options.contains(NOLOG1)) {
          // Stored as NOLOG, so later checks need only that name.
          options.add(NOLOG);
        }
        skip = 1;
        break;
      case NOLOG2:
        if (!options.contains(NOLOG2)) {
          options.add(NOLOG);
        }
        skip = 1;
        break;
      case LOGGING:
        if (!options.contains(LOGGING)) {
          options.add(LOGGING);
        }
        skip = 1;
        break;
      // The next argument is taken as the host. Skip is 2 even when no value follows. When the
      // option is already recorded, skip stays 0, so nothing is removed from the positional list.
      case SSHHOST:
        if (!options.contains(SSHHOST)) {
          if (arguments.length > index + 1) {
            options.add(SSHHOST);
            getProperties().put(SSHHOST, arguments[index + 1]);
          }
          skip = 2;
        }
        break;
      case SSHKEY:
        if (!options.contains(SSHKEY)) {
          if (arguments.length > index + 1) {
            options.add(SSHKEY);
            getProperties().put(SSHKEY, arguments[index + 1]);
          }
          skip = 2;
        }
        break;
      case CLOUDCONFIG:
        if (!options.contains(CLOUDCONFIG)) {
          // A value containing a line break is not stored, but both arguments are still consumed.
          if (arguments.length > index + 1 && arguments[index + 1].indexOf('\n') == -1) {
            options.add(CLOUDCONFIG);
            getProperties().put(CLOUDCONFIG, arguments[index + 1]);
          }
          skip = 2;
        }
        break;
      case PROXY:
        if (!options.contains(PROXY)) {
          if (arguments.length > index + 1 && arguments[index + 1].indexOf('\n') == -1) {
            options.add(PROXY);
            getProperties().put(PROXY, arguments[index + 1]);
          }
          skip = 2;
        }
        break;
      // Unrecognised text returns -1, which processOptions may report. When this argument itself
      // set finishedOptions by containing '@', it returns -2 so the argument is kept as
      // positional.
      default:
        if (finishedOptions) {
          skip = -2;
        } else {
          skip = -1;
        }
        break;
      }
    }
    return skip;
  }

  private static void setCompatability(String string)
  {
    s_compatability = string;
  }

  /**
   * @return String compatability version string
   */
  public static String getCompatability()
  {
    return s_compatability;
  }

  /**
   * Works in two phases. First a loop lets processOption consume leading options, removing each
   * consumed argument from the front of a copy of the array. Then what is left is parsed by
   * position. Always returns true; problems are reported only through isBadOption.
   */
  public static boolean processOptions(String[] arguments)
  {
    String msg = Messages.getString("SQLCliOptions.18");
    // Consumed arguments are removed from index 0 of this copy, which relies on options coming
    // before the positional arguments.
    ArrayList<String> list = new ArrayList(Arrays.asList(arguments));
    // Reset so that a second call does not start already finished.
    finishedOptions = false;
    int index = 0; // arguments to ignore while we print the rest out
    for (index = 0; index < arguments.length; index++) {
      int skip = processOption(arguments, index);
      if (skip == -1) {
        // ignore @ and / because / is for nolog and @ defines the filename.
        if (arguments[index].startsWith("-") || (arguments[index].startsWith("/") && !(arguments[index].trim().equals("/") || (arguments[index].trim().startsWith("/") && arguments[index].trim().contains("@"))))) {
          setBadOption(MessageFormat.format(msg, arguments[index]));
        }
      }
      for (int i = 0; i < skip && list.size() > 0; i++) {
        list.remove(0);
      }
      // if we skipped more than one then we need to look at these arguments
      if (skip > 1) {
        // Moves past the option's value so the value is not parsed as an option. The loop's own
        // increment adds the last step, so index 2 with skip 2 continues at 4.
        index = index + skip - 1;
      }
    }

    //  should be a connectString
    if (!list.isEmpty() && !list.get(0).startsWith("@")) {
      setConnectString(list.get(0));
      boolean usedtwo = false; // if the second argument is as sysdba then we went two into the list.
      if (list.size() >= 2) {
        // The role may arrive as one argument, "as sysdba" (quoted), or as two, "as" and "sysdba".
        // Whitespace is collapsed to single spaces and the text lowercased before comparing.
        String both = list.get(1).toLowerCase(Locale.US).trim().replaceAll("\\s+", " ");

        // check if the next two words are as sysdba
        if (list.size() >= 3 && both.equals(AS) && list.get(2) != null) {
          for (String role : ASROLES) {

            if (list.get(2).trim().equalsIgnoreCase(role)) {
              both = both + " " + list.get(2).trim();
              usedtwo = true;
            }
          }
        }
        // check if just as sysdba was provided
        String theRole = null;
        // After a two-argument match the text is "as sysdba". The split must give exactly two
        // words, so "as sysdba extra" sets no role.
        if (both.toLowerCase(Locale.US).startsWith("as ")) {
          String[] two = both.split(" ");
          if (two.length == 2) {
            theRole = two[1];
          }
        }
        // parse the given role
        if (theRole != null) {
          for (String role : ASROLES) {
            if (theRole.equalsIgnoreCase(role)) {
              setAsRole(theRole);
            }
          }
          // Checked separately from the loop above and with contains, so any role text holding
          // "sysbackup" sets this flag.
          if (theRole.toLowerCase(Locale.US).contains(SYSBACKUP)) {
            setAsSysBackup(true);
          }
        }
      }
      // remove the connect string
      list.remove(0);
      // if there is an as sysdba then remove that as well
      if (getAsRole() != null && !getAsRole().equals("")) {
        list.remove(0);
        if (usedtwo) {
          list.remove(0);
        }
      }
    }
    // has an edition been set
    if (!list.isEmpty() && list.get(0).toLowerCase().startsWith("edition")) {
      setEdition(list);
    }
    // get the filename
    if (!list.isEmpty()) {
      // "@file" names the script directly. A lone '@' takes the next argument as the name.
      // Anything else in this position is reported as unexpected and dropped.
      if (list.get(0).startsWith("@") && list.get(0).length() > 1) {
        setFileName(list.get(0));
        list.remove(0);
      } else if (list.get(0).startsWith("@") && list.get(0).length() == 1) {
        list.remove(0);
        // if there is a filename argument then this will be it
        if (!list.isEmpty()) {
          setFileName(list.get(0));
          list.remove(0);
        }
      } else {
        msg = Messages.getString("SQLCliOptions.24");
        setBadOption(MessageFormat.format(msg, list.get(0)));
        list.remove(0);
      }
    }
    // pass any file arguments
    if (!list.isEmpty()) {
      // Everything after the script name becomes the script's arguments; the remaining list object
      // itself is stored.
      setFileArguments(list);
    }
    // if compatability is on then turn off the login time.
    if (s_compatability != null && options.contains(SQLCliOptions.NOLOGINTIME)) {
      options.remove(SQLCliOptions.NOLOGINTIME);
    }
    return true;
  }

  /**
   * Accepts three spellings and removes the tokens it used from the front of the list.
   * "edition=x", "edition" "=x" and "edition" "=" "x" all set x. "edition=" sets an empty string
   * because the split keeps trailing empties. A lone "edition" with nothing usable after it is
   * only removed.
   */
  private static void setEdition(ArrayList<String> list)
  {
    // edition=
    if (list.get(0).indexOf("=") != -1) {
      edition = list.get(0).split("=", -1)[1];
      list.remove(0); // edition=
    } else if (list.size() > 1 && list.get(1).indexOf("=") == 0 && list.get(1).length() > 1) {
      edition = list.get(1).substring(1); // =
      list.remove(0); // edition
      list.remove(0); // =value
    } else
      // edition = edition
      {
      if (list.size() > 2 && list.get(1).equals("=")) {
        edition = list.get(2);
        list.remove(0); // edition
        list.remove(0); // =
      }
      list.remove(0); // edition
    }
  }

  /**
   * Runs four sample command lines through argsProcess and processOptions and prints the result of
   * each. Between runs it clears options, file name, file arguments and role by hand, because all
   * of them are static.
   */
  public static void main(String[] args)
  { // TODO this test does not manage options persitance

    // Splitting on spaces leaves "\"repo/repo@orcl" as the first positional token.
    // setConnectString turns it into repo/repo@orcl by dropping the unmatched leading quote.
    String argsString = "-V -SILENT -oci -nologinfile \"repo/repo@orcl as sysdba\"";
    String[] arg = argsProcess(argsString);
    if (!processOptions(arg)) {
      //add help  
    }
    printStuff();

    // clear the options just for testing 
    options.removeAll(options);
    setFileName(null);
    getFileArguments().removeAll(getFileArguments());
    setAsRole("");
    // connect string without a role, and a file with arguments
    argsString = "-oci -nologinfile repo@orcl @file one two three";
    arg = argsProcess(argsString);
    processOptions(arg);
    printStuff();

    // clear the options just for testing 
    options.removeAll(options);
    setFileName(null);
    getFileArguments().removeAll(getFileArguments());
    setAsRole("");
    // connect string and a file to run
    argsString = "repo/repo@localhost:1521/orcl @t.sql";
    arg = argsProcess(argsString);
    processOptions(arg);
    printStuff();

    // clear the options just for testing 
    options.removeAll(options);
    setFileName(null);
    getFileArguments().removeAll(getFileArguments());
    setAsRole("");
    // connect string and a what appears to be a file to run (no @)
    argsString = "repo/repo@localhost:1521/orcl fakeit.sql";
    arg = argsProcess(argsString);
    processOptions(arg);
    printStuff();
  }

  /**
   * Prints the parsed state to standard output; only the role sysdba prints as true on the sysdba
   * line.
   */
  public static void printStuff()
  {
    Iterator<String> it = options.iterator();
    while (it.hasNext()) {
      System.out.println(it.next());
    }
    System.out.println("ConnectString:" + getConnectString());
    System.out.println("sysdba:" + (getAsRole() != null && getAsRole().equalsIgnoreCase("sysdba") ? "true" : "false"));
    System.out.println("Filename:" + getFileName());
    System.out.println("Filename args:");
    it = getFileArguments().iterator();
    while (it.hasNext()) {
      System.out.println(it.next());
    }
  }

  /**
   * Same whitespace split as getArgsArray, applied to the given string. Quotes are not honoured,
   * so a quoted value containing spaces becomes several tokens.
   */
  private static String[] argsProcess(String stringArray)
  {
    StringTokenizer st = new StringTokenizer(stringArray);
    String[] array = new String[st.countTokens()];
    int index = 0;
    while (st.hasMoreElements()) {
      array[index] = st.nextToken();
      index++;

    }
    return array;
  }

  /**
   * Holds an empty string, not null, until a role is parsed. processOptions only sets it and never
   * clears it.
   */
  public static String getAsRole()
  {
    return asRole;
  }

  public static boolean isAsSysBackup()
  {
    return assysbackup;
  }

  public static void setAsRole(String role)
  {
    asRole = role;
  }

  public static void setAsSysBackup(boolean amISysBackup)
  {
    assysbackup = amISysBackup;
  }

  /**
   * Maps each recorded option to a context property or restriction level. Later lines win, so with
   * both -oci and -thin the thin setting applies, unless JDBCHelper.doesOHJDBCExist() returns
   * true, which then forces the thick driver. Levels are checked from 1 to 4, so the highest level
   * present is set last. Proxy, NLS_LANG and output-format defaults are applied on every call.
   */
  public static ScriptRunnerContext populateContextWithOptions(ScriptRunnerContext context)
  {
    if (options.contains(NOLOGINTIME)) {
      context.putProperty("sqlcl.last.login.time", false);
    }
    if (options.contains(OCI)) {
      context.putProperty("DBConfig.USE_THICK_DRIVER", true);
    }
    if (options.contains(THIN)) {
      context.putProperty("DBConfig.USE_THICK_DRIVER", false);
    }
    if (options.contains(NOLOGINFILE)) {
      context.putProperty("DBConfig.GLOGIN", false);
    }
    if (options.contains(LOGGING)) {
      context.putProperty("SqlCli.optlflag", true);
    }
    if (options.contains(NOLOG)) {
      context.putProperty("script.runner.sqlplus.nolog", true);
    }
    if (options.contains(R1)) {
      context.setRestrictedLevel(RunnerRestrictedLevel.Level.R1);
    }
    if (options.contains(R2)) {
      context.setRestrictedLevel(RunnerRestrictedLevel.Level.R2);
    }
    if (options.contains(R3)) {
      context.setRestrictedLevel(RunnerRestrictedLevel.Level.R3);
    }
    if (options.contains(R4)) {
      context.setRestrictedLevel(RunnerRestrictedLevel.Level.R4);
    }
    if (options.contains(SILENT) || options.contains(S)) {
      context.putProperty("script.runner.sqlplus.silent", true);
    }
    if (options.contains(NOHISTORY)) {
      context.putProperty("sqlcl.batch.nohistory", Boolean.TRUE);
    }
    if (options.contains(XHIDEBANNERS)) {
      context.putProperty("script.runner.sqlcl.optionx", true);
    }
    if (options.contains(COMPATIBILITY)) {
      context.putProperty("script.runner.sqlcl.optionc", true);
      // This value may be null when -compatibility was given without a valid version.
      context.putProperty("script.runner.set_sqlpluscompat", s_compatability);
    }
    if (options.contains(LOGON)) {
      context.putProperty("script.runner.sqlplus.logon", true);
    }
    if (JDBCHelper.doesOHJDBCExist()) {
      context.putProperty("DBConfig.USE_THICK_DRIVER", true);
    }
    processProxy(context);
    processNLSLANG(context);
    processSQLcliDefaults(context);
    return context;
  }

  /**
   * Sets ansiconsole as the default output format; sql.format.full holds the matching command
   * split into its words "set", "sqlformat" and "ansiconsole".
   */
  private static void processSQLcliDefaults(ScriptRunnerContext context)
  {
    String[] parts = "set sqlformat ansiconsole".split(" ");
    context.putProperty("sql.format", "ansiconsole");
    context.putProperty("sql.format.full", parts);

  }

  /**
   * Adds NLS_LANG only when NLSLANGParser reports it set: true when that parser accepts the value,
   * and false with an info log otherwise.
   */
  private static void processNLSLANG(ScriptRunnerContext context)
  {
    if (NLSLANGParser.isNLSLangSet()) {
      if (NLSLANGParser.isNLSLangValid()) {
        context.putProperty(NLS_LANG, true);
      } else {
        context.putProperty(NLS_LANG, false);
        Logger.info(SQLCliOptions.class, "NLS_LANG is set, but not valid. Ignoring.\n");
      }
    }
  }

  private static final String EDITION = "edition";

  /**
   * Checks HTTP_PROXY, then http_proxy, then HTTPS_PROXY, then https_proxy, with the uppercase
   * name taking precedence within each pair. Both pairs write the same properties, so a parsable
   * HTTPS value overwrites the HTTP one.
   */
  private static ScriptRunnerContext processProxy(ScriptRunnerContext context)
  {
    if (System.getenv("HTTP_PROXY") != null || System.getenv("http_proxy") != null) {
      String value = System.getenv("HTTP_PROXY");
      if (value != null) {
        processValue(value, context);
      } else {
        value = System.getenv("http_proxy");
        if (value != null) {
          processValue(value, context);
        }
      }
    }
    if (System.getenv("HTTPS_PROXY") != null || System.getenv("https_proxy") != null) {
      String value = System.getenv("HTTPS_PROXY");
      if (value != null) {
        processValue(value, context);
      } else {
        value = System.getenv("https_proxy");
        if (value != null) {
          processValue(value, context);
        }
      }
    }
    return context;
  }

  private static void processValue(String value, ScriptRunnerContext context)
  {
    // split into foo:0000/
    value = value.replaceFirst("http://|https://", "");
    if (value.split(":").length == 2) {
      context.putProperty("script.runner.hhtp.proxy", true);
      context.putProperty("script.runner.hhtp.proxy.host", value.split(":")[0]);
      context.putProperty("script.runner.hhtp.proxy.port", value.split(":")[1].split("/")[0]);

    }

  }

  /**
   * Callers must pass the stored form, such as "-silent" rather than "-s", and "1" to "4" for
   * restrict levels.
   */
  public static boolean isOptionUsed(String option)
  {
    if (options.contains(option)) {
      return true;
    }
    return false;
  }

  public static Properties getProperties()
  {
    return properties;
  }

  /**
   * @return whether a bad option was recorded
   */
  public static boolean isBadOption()
  {
    return badOption != null;
  }

  /**
   * @return the badOption
   */
  public static String getBadOption()
  {
    return badOption;
  }

  /**
   * @param badOption the badOption to set
   */
  public static void setBadOption(String badOption)
  {
    SQLCliOptions.badOption = badOption;
  }

  /**
   * True when the first colon is at index 2 or later and the text before it ends with "file" and
   * contains no slash or backslash. "file:/tmp/a" qualifies, but "c:\\file" does not because its
   * colon is at index 1. Callers pass a lowercased string.
   */
  private static boolean containsFile(String inFile)
  {
    boolean retVal = false;
    if (inFile.indexOf(":") > 1) {
      String stub = inFile.substring(0, inFile.indexOf(":"));
      if (stub.endsWith("file") && stub.indexOf("/") == -1 && stub.indexOf("\\") == -1) {
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Like haveIBytes, but it returns false when the location has no backslash, and otherwise turns
   * every '/' into a backslash before opening the URL. It is true only when the connection opens
   * and the first read yields a byte; any exception gives false.
   */
  static boolean haveIBytesRaw(String base)
  {
    if (!startsWithHttpOrFtp(base)) {
      return false;
    }
    InputStream is = null;
    URLConnection c = null;
    try {
      String lower = base.toLowerCase();
      // For a file: location, the text before "file:" is cut off, so "@file:/tmp/x" becomes
      // "file:/tmp/x".
      if (containsFile(lower)) {
        base = base.substring(lower.indexOf("file:"));
      }
      if(base.indexOf("\\") == -1) return false; 
      base = base.replace("/", "\\");
      c = new URL(base).openConnection(); //throws MalformedURLException
      is = c.getInputStream(); //throws IOException
      if (is.read() == -1) {
        return false;
      }
    } catch (MalformedURLException e) {
      return false;
    } catch (IOException ioe) {
      return false;
    } catch (Exception ex) {
      return false;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
        }
      }
    }
    return true;
  }
  
  /**
   * Opens the location as a URL after turning backslashes into '/', reads at most one byte and
   * closes the stream. It is true only if a byte arrives; bad URLs, I/O failures and empty
   * resources give false. Each call does real network or file I/O.
   */
  public static boolean haveIBytes(String base)
  {
    if (!startsWithHttpOrFtp(base)) {
      return false;
    }
    InputStream is = null;
    URLConnection c = null;
    try {
      String lower = base.toLowerCase();
      if (containsFile(lower)) {
        base = base.substring(lower.indexOf("file:"));
      }
      c = new URL(base.replaceAll("\\\\", "/")).openConnection(); //throws MalformedURLException
      is = c.getInputStream(); //throws IOException
      if (is.read() == -1) {
        return false;
      }
    } catch (MalformedURLException e) {
      return false;
    } catch (IOException ioe) {
      return false;
    } catch (Exception ex) {
      return false;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
        }
      }
    }
    return true;
  }

  /**
   * Recognises http, https and ftp prefixes written with two forward or two back slashes, plus
   * file: locations as containsFile defines them, ignoring case. Null gives false.
   */
  public static boolean startsWithHttpOrFtp(String base)
  {
    if (base == null) {
      return false;
    }
    String lower = base.toLowerCase();
    //TODO use regex 
    if (!lower.startsWith("http://") && 
        !lower.startsWith("http:\\\\")  && 
        !lower.startsWith("https://")   && 
        !lower.startsWith("https:\\\\") && 
        !containsFile(lower) && 
        !lower.startsWith("ftp:\\\\")   && 
        !lower.startsWith("ftp://"))
    {
      return false;
    }
    return true;
  }
  
  public static String getBaseHistoryBlacklist() {
    return "show,history,connect,clear";
  }

  /**
   * Null until an edition clause is parsed or setEdition(String) is called; the value persists
   * across parses.
   */
  public static String getEdition()
  {
    return edition;
  }

  public static void setEdition(String edition)
  {
    SQLCliOptions.edition = edition;
  }
}
