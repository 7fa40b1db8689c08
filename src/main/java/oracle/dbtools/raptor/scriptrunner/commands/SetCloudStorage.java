/*
 * Parses SET CLOUDSTORAGE options (also spelled CS or CLOUD_STORAGE) into a map kept in the script
 * context under "cloud.storage", and answers SHOW for the same names by passing any qualifier to
 * CloudStorageCommand. handleEventDisabled walks the command's words, consuming one option and its
 * values on each pass through nextBits. It writes the map back after every option, so settings
 * from earlier options and earlier commands accumulate. A bare command, or one whose third word is
 * CLEAR, removes the property instead. handleEvent itself declines every command.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

public class SetCloudStorage extends CommandListener implements IShowCommand
{
  private static final String CLEAR = "clear";
  private static final String DBMS_CLOUD = "dbms_cloud";
  private static final String OCI = "oci";
  private static final String SWIFT = "swift";
  private static final String QUALIFIER = "qualifier";
  private static final String Q = "q";
  public static final String ACCESS_METHOD = "access_method";
  public static final String CREDENTIAL = "credential";
  public static final String PASSWORD = "password";
  public static final String PROFILE = "profile";
  public static final String SECTION = "section";
  public static final String CLOUD_STR = "cloud_str";
  public static final String CLOUD_URL = "cloud_url";
  public static final String USER = "user";

  private static final String DQUOTE = "\"";
  private static final String SQUOTE = "'";
  private static final String NL = "\n";
  private static final String SPACE = " ";

  /**
   * Replaced on each SET by the map already stored in the context, or by a new map if none is
   * stored, and put back into the context after each option.
   */
  private Map<String, Object> _props = new HashMap<>();
  
  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
  {
    return false;
  }

  @Override
  public boolean handleEventDisabled(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
  {
    String cmdTrimmed = cmd.getLoweredTrimmedNoWhitespaceSQL();
    if( ! (  cmdTrimmed.startsWith("setcloudstorage")
          || cmdTrimmed.startsWith("setcs")
          || cmdTrimmed.startsWith("setcloud_storage") ) )
    {
      return false;
    } else {
      // Split on single spaces of the original text: two words, as in "set cs", or a third word of
      // CLEAR clears the settings instead of parsing options.
      String[] parts = cmd.getSQLOrig().split(" ");
      if( parts.length < 3 || ( parts.length == 3 && parts[2].equalsIgnoreCase(CLEAR)) )
      {
        // clear cloud storage
        ctx.write( Messages.getString("CLOUDSTORAGECLEARED")  );
        ctx.removeProperty("cloud.storage");
        return true;
      }
      _props = (Map<String, Object>)ctx.getProperty("cloud.storage") ;
      if( _props == null ) {
        _props = new HashMap<>();
      }
      
      boolean triedUrl=false;
      
      // Options start at index 2, after SET and the command name; nextBits then drops each
      // consumed option and its values, so later passes read from index 0. Example: "set cs oci
      // prod cloud_url X" consumes oci and prod, leaving [cloud_url, X]; those two are consumed
      // next, nextBits returns null, and the loop ends.
      String[] bits = cmd.getSql().split("\\s+");
      int skip=2;
      while( bits != null && bits.length > 0 )
      {
        try
        {
          switch( bits[skip].toLowerCase() )
          {
            case DBMS_CLOUD:
              // DBMS_CLOUD needs one following word, the credential name; without it the
              // missing-value message is written and parsing stops.
              if( bits.length < skip+2 )
              {
                writeFormatMissing(ctx, bits[skip]);
                return true;
              }
              _props.put(ACCESS_METHOD, DBMS_CLOUD);
              _props.put(CREDENTIAL, bits[skip+1]);
              bits = nextBits(bits,skip+2);
              ctx.putProperty("cloud.storage", _props);
              break;
            case OCI:
              _props.put(ACCESS_METHOD, OCI);
              String section="ROOT";
              // A following word that is not another option keyword names the profile section;
              // otherwise the section defaults to ROOT and is not stored.
              if( bits.length > skip+1 && ! isAnyOption(bits[skip+1])) {
                section = bits[skip+1];
                _props.put(SECTION, section);
                bits = nextBits(bits,skip+2);
              } else {
                bits = nextBits(bits,skip+1);
              }
              ctx.putProperty("cloud.storage", _props);
            
              // An unknown section is still kept; only a warning is written.
              if( ! validateProfile(ctx, section) ) {
                ctx.write(Messages.getString("OCI_PROFILE_INVALID"));
              }
              break;
            case SWIFT:
              // SWIFT needs two following words, the user and then the password.
              if( bits.length < skip+3 )
              {
                writeFormatMissing(ctx, bits[skip]);
                return true;
              }
              _props.put(ACCESS_METHOD, SWIFT);
              _props.put(USER, bits[skip+1]);
              _props.put(PASSWORD, bits[skip+2]);
              bits = nextBits(bits,skip+3);
              ctx.putProperty("cloud.storage", _props);
              break;
            case CLOUD_URL:
              if( bits.length < skip+2 )
              {
                writeFormatMissing(ctx, bits[skip]);
                return true;
              }
              // A URL that CloudStorageUrl rejects is reported with its error text and not stored,
              // but parsing continues with the next word.
              try
              {
                CloudStorageUrl cloudUrl = new CloudStorageUrl(bits[skip+1]);
                _props.put(CLOUD_STR, bits[skip+1]);
                _props.put(CLOUD_URL, cloudUrl);
              }
              catch (Exception e)
              {
                ctx.write(bits[skip+1] + e.getLocalizedMessage() );
              }
              
              bits = nextBits(bits,skip+2);
              ctx.putProperty("cloud.storage", _props);
              break;
            // Any other word is taken as a bare cloud storage URL and handled as for CLOUD_URL.
            default:
              try
              {
                CloudStorageUrl cloudUrl = new CloudStorageUrl(bits[skip]);
                _props.put(CLOUD_STR, bits[skip]);
                _props.put(CLOUD_URL, cloudUrl);
              }
              catch (Exception e)
              {
                ctx.write(bits[skip] + e.getLocalizedMessage() );
              }
              
              bits = nextBits(bits,skip+1);
              ctx.putProperty("cloud.storage", _props); 
              break;
          }
        } catch (Exception e) {
          writeFormatBad(ctx, bits.length>skip?bits[skip]:"");
          return true;
        }
        skip = 0;
        continue;
      }

      return true;
    }
  }
  
  private void writeFormatMissing(ScriptRunnerContext ctx, String option)
  {
    ctx.write( MessageFormat.format( Messages.getString("LOADMISSINGVALUE"), option) + NL );
  }
  private void writeFormatBad(ScriptRunnerContext ctx, String option)
  {
    ctx.write( MessageFormat.format(Messages.getString("LOADFORMATBAD"), option) + NL );
  }
  /**
   * Strips one matching pair of single or double quotes from the ends of a word; any other word is
   * returned unchanged.
   */
  private String unQuote(String word) {
    if( word.startsWith(SQUOTE) && word.endsWith(SQUOTE))
    {
      return word.substring(1,word.length()-1);
    }
    if( word.startsWith(DQUOTE) && word.endsWith(DQUOTE))
    {
      return word.substring(1,word.length()-1);
    }
    return word;
  }
  /**
   * Returns the words from index skip onward, or null when none remain; that null is what ends the
   * option loop.
   */
  private String[] nextBits(String[] bits, int skip) {
    if( bits.length > skip )
    {
      String[] rtn = new String[bits.length-skip];
      for( int j=0; rtn.length>j; j++)
      {
        rtn[j] = bits[j+skip];
      }
      return rtn;
    }
    return null;
  }
  /**
   * Compares the word exactly, without lowering its case, against the four option keywords; a null
   * word makes the switch throw and yields false.
   */
  private boolean isAnyOption(String word)
  {
    try
    {
    switch( word)
    {
      case DBMS_CLOUD:
      case OCI:
      case SWIFT:
      case CLOUD_URL:
        return true;
      default:
        return false;
    }
    } catch (Exception e)
    {
      return false;
    }
  }
  /**
   * Checks the section against the profile names that OCIProfiles reports; a failure to read them
   * is written out with its message and counts as invalid.
   */
  private boolean validateProfile(ScriptRunnerContext ctx, String section)
  {
    OCIProfiles profiles = new OCIProfiles();
    try {
      List<String> sections = profiles.getProfiles();
      return sections.contains(section);
    } catch (Exception e)
    {
      ctx.write("Profile Error:"+e.getLocalizedMessage());
      return false;
    }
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
  public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
  {

    String cmdTrimmed = cmd.getLoweredTrimmedNoWhitespaceSQL();
    if( !  (   cmdTrimmed.startsWith("showcloudstorage")
            || cmdTrimmed.startsWith("showcs")
            || cmdTrimmed.startsWith("showcloud_storage") ) )
    {
      return false;
    } else {
      // Words are counted on single spaces of the original text: "show cs q myq" or "show cs
      // qualifier myq" passes myq on, and anything else passes null.
      String[] parts = cmd.getSQLOrig().split(" ");
      String qualifier = null;
      if( parts.length > 3 &&
          ( parts[2].equalsIgnoreCase(QUALIFIER) || parts[2].equalsIgnoreCase(Q)) )
      {
        qualifier = parts[3];
      }
      
      CloudStorageCommand csc = new CloudStorageCommand();
      csc.handleShow(ctx, qualifier);
      return true;
    }
  }

  @Override
  public String[] getShowAliases()
  {
    return new String[] {"cloudstorage","cs","cloud_storage",};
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

}
