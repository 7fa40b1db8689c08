/*
 * Implements the CS / CLOUDSTORAGE / CLOUD_STORAGE script command, which keeps a cloud storage URL
 * in the script context and lists buckets, compartments or objects, or peeks at an object's
 * contents, through an OCI storage location. handleEvent splits the command into words and
 * consumes options one by one, storing URL, qualifier, position and size in a property map that is
 * read from and put back under the context key "cloud.storage". writeList and writePeek build a
 * connection with getOciLocation, which needs both a stored URL and the "oci.profile.name" context
 * property, and always disconnect afterwards. SHOW CS and the show option print the stored
 * settings through showParms.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.transfer.location.OracleOciStorageLocation;

public class CloudStorageCommand extends CommandListener implements IHelp, IShowCommand {
	
    private static final String CLEAR = "clear";

    /**
     * Context property key whose non-empty value is the OCI profile used for every connection;
     * without it no location is built.
     */
    private static final String  OCI_PROFILE_NAME = "oci.profile.name";
	private static final String  CS = "cs";
	private static final String  CLOUDSTORAGE = "cloudstorage";
	private static final String  CLOUD_STORAGE = "cloud_storage";
    private static final String DBMS_CLOUD = "dbms_cloud";
    private static final String OCI = "oci";
    private static final String SWIFT = "swift";


    private static final String HELP = "help";
    private static final String LIST = "list";
    private static final String LISTB = "listb";
    private static final String LISTBUCKETS = "listbuckets";
    
    private static final String LISTC = "listc";
    private static final String LISTCOMPARTMENTS = "listcompartments";
    
    private static final String LISTO = "listo";
    private static final String LISTOBJECTS = "listobjects";
    
    private static final String PEEK = "peek";
    private static final String QUALIFIER = "qualifier";
    private static final String Q = "q";
    private static final String SHOW = "show";
    
    /**
     * Public keys used in the shared property map, so other code can read the settings this
     * command stores.
     */
    public static final String ACCESS_METHOD = "access_method";
    public static final String CREDENTIAL = "credential";
    public static final String PASSWORD = "password";
    public static final String PROFILE = "profile";
    public static final String SECTION = "section";
    public static final String CLOUD_STR = "cloud_str";
    public static final String CLOUD_URL = "cloud_url"; 
    public static final String URL = "url";


    public static final String USER = "user";
    public static final String COMPARTMENT = "compartment";

    
    private static final String POS = "pos";
    private static final String POSITION = "position";
    private static final String SIZE = "size";
    private static final String DQUOTE = "\"";
    private static final String SQUOTE = "'";
    private static final String NL = "\n";
    private static final String SPACE = " ";
    
    /**
     * Current connection; set by getOciLocation and cleared to null in the finally blocks of
     * writeList and writePeek, so each list or peek starts a new connection.
     */
    private OracleOciStorageLocation _ociLocation;
    private boolean _isConnected;
    /**
     * Working copy of the settings; reloaded from the "cloud.storage" context property at the
     * start of each command and show.
     */
    private Map<String, Object> _props = new HashMap<String,Object>();;
    
    

	@Override
	public String getCommand() {
		return "CLOUDSTORAGE";
	}

	@Override
	public String getHelp() {
		return Messages.getString("CS_CMD_HELP");
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {    	
        // Prefix match on the lowered, whitespace-free text, so "cs", "cloudstorage" and
        // "cloud_storage" forms are all recognised here.
        String cmdTrimmed = cmd.getLoweredTrimmedNoWhitespaceSQL();
        if (cmdTrimmed.startsWith(CS) || cmdTrimmed.startsWith(CLOUDSTORAGE) || cmdTrimmed.startsWith(CLOUD_STORAGE)) {
        	
            String[] parts = cmd.getSQLOrig().split(" ");
            // A bare command or "<cmd> clear" (exactly two space-separated words) drops all stored
            // settings and ends the command.
            if (parts.length < 2 || (parts.length== 2 && parts[1].equalsIgnoreCase(CLEAR))) {
                ctx.write(Messages.getString("CSCLEARED")+NL);
                ctx.removeProperty("cloud.storage");
            	return true;
            }

            // Per-command values are dropped so a qualifier, position or size from an earlier
            // command does not carry over, while URL settings stay.
            _props = (Map<String,Object>)ctx.getProperty("cloud.storage");
            if (_props == null) {
            	_props = new HashMap<String,Object>();
            } else {
            	_props.remove(CloudStorageCommand.QUALIFIER);
            	_props.remove(CloudStorageCommand.POSITION);
            	_props.remove(CloudStorageCommand.SIZE);
            }
            _ociLocation = null;
//    		  qualifier gets reset each time
            _props.remove(CloudStorageCommand.QUALIFIER);
            
            boolean triedUrl = false;
            // Words are split on any whitespace and the first word (the command itself) is
            // dropped; each case below consumes its own words with nextBits, which returns null
            // when none remain and so ends the loop.
            String[] bits = cmd.getSql().split("\\s+");
            int skip = 0; // you need to start seeing what options you have
            bits = nextBits(bits, skip+1);
            String option = "";
            String listType = "";
            while (bits != null && bits.length > 0) {
            	option = bits[skip];
            	try {
            		// Any word that is not a known option falls to default and is parsed as a
            		// storage URL.
            		switch (bits[skip].toLowerCase()) {
                        case HELP: ctx.write(getHelp());
                        	bits = nextBits(bits, skip+1);
                            break;
                            
                        case LISTB: 
                        case LISTBUCKETS:
                        	if (bits.length < skip+2) {
                        		writeFormatMissing(ctx, bits[skip]);
                            	return true;
                        	}
                    		_props.put(QUALIFIER, bits[skip+1]);
                    		// Characters 4..5 of the option give the list type:
                    		// "listb"/"listbuckets" give "b", "listc"/"listcompartments" give "c",
                    		// "listo"/"listobjects" give "o".
                    		listType = option.substring(4, 5).toLowerCase();
                    		writeList(ctx, listType);
                        	bits = nextBits(bits, skip+2);
                        	break;
                    		
                    	case LISTC: 
                        case LISTCOMPARTMENTS: 
                    		// The compartment qualifier is optional, unlike the bucket qualifier
                    		// which is required above.
                    		if (bits.length > skip+1) {
                        		_props.put(QUALIFIER, bits[skip+1]);
                            	bits = nextBits(bits, skip+1);
                    		}
                    		listType = option.substring(4, 5).toLowerCase();
                    		writeList(ctx, listType);
                        	bits = nextBits(bits, skip+1);
                            break;

                        case LISTO:
                        case LISTOBJECTS:
                        	// An object list with a qualifier opens the connection now on the
                        	// qualified URL; writeList then reuses that connection instead of
                        	// opening one on the plain URL.
                        	if (bits.length > skip+1) {
                        		_ociLocation = getOciLocation(ctx, bits[skip+1]);
                            	bits = nextBits(bits, skip+1);
                        	}
                    		listType = option.substring(4, 5).toLowerCase();
                        	bits = nextBits(bits, skip+1);
                    		writeList(ctx, listType);
                            break;
                        
                        case PEEK:
                        	// The word after peek is taken as the object qualifier unless it is
                        	// already a pos/position/size keyword; after consuming it, bits[0] is
                        	// the qualifier and any keyword/value pair sits at bits[1] and
                        	// bits[2].
                        	if (bits.length > skip+1 
                        			&& !bits[skip+1].equalsIgnoreCase(POSITION) 
                        			&& !bits[skip+1].equalsIgnoreCase(POS)
                        			&& !bits[skip+1].equalsIgnoreCase(SIZE)) {
                        		_props.put(QUALIFIER, bits[skip+1]);
                            	bits = nextBits(bits, skip+1);
                        	}
                        	// First pair handled when at least two pairs may follow, second pair
                        	// by the block below; e.g. "cs peek obj pos 10 size 50" gives bits
                        	// [obj,pos,10,size,50] (length 5), so POSITION=10 and bits become
                        	// [10,size,50]; then length 3 sets SIZE=50 and leaves [50].
                        	if (bits.length > skip+4) {
                            	if (bits[skip+1].equalsIgnoreCase(POSITION) || bits[skip+1].equalsIgnoreCase(POS)) {
                            		_props.put(POSITION, bits[skip+2]);
                            		bits = nextBits(bits, skip+2);
                            	} else if (bits[skip+1].equalsIgnoreCase(SIZE)){
                            		_props.put(SIZE, bits[skip+2]);
                            		bits = nextBits(bits, skip+2);                    		
                            	}
                        	}
                        	if (bits.length > skip+2) {
                            	if (bits[skip+1].equalsIgnoreCase(SIZE)) {
                            		_props.put(SIZE, bits[skip+2]);
                            		bits = nextBits(bits, skip+2);                    		
                            	} else if (bits[skip+1].equalsIgnoreCase(POSITION) || bits[skip+1].equalsIgnoreCase(POS)){
                            		_props.put(POSITION, bits[skip+2]);
                            		bits = nextBits(bits, skip+2);
                            	}
                        	}
                        	// Drops the last consumed word; the qualifier is removed after the
                        	// peek so it applies only to this one.
                        	bits = nextBits(bits, skip+1);
                        	writePeek(ctx);
                    		_props.remove(CloudStorageCommand.QUALIFIER);

                        	break;
                        	
                        case SHOW:
                        	String qualifier = "";
                        	// "show q <name>" or "show qualifier <name>" consumes three words;
                        	// plain "show" consumes one and shows no qualifier.
                        	if (bits.length > skip+1 && (bits[skip+1].equals("qualifier")||bits[skip+1].equals("q"))) {
                        		qualifier = bits[skip+2];
                        		bits = nextBits(bits, skip+3);
                        	} else {
                        		bits = nextBits(bits, skip+1);
                        	}
                    		handleShow(ctx, qualifier);
                    		break;
                        	
                        case URL:
                        	if (bits.length < skip+2) {
                        		writeFormatMissing(ctx, bits[skip]);
                            	return true;
                        	}
                        	try {
                        		// The URL is validated by parsing before anything is stored; on
                        		// failure the value and error are written and the rest of the
                        		// command is skipped.
                        		CloudStorageUrl cloudUrl = new CloudStorageUrl(bits[skip+1]);
                    			_props.put(CLOUD_STR, bits[skip+1]);
                    			_props.put(CLOUD_URL, cloudUrl);
                        	} catch (Exception e) {
                        		String error = e.getLocalizedMessage();
                    			ctx.write(NL + bits[skip+1] + error);
                                return true;
                        	}
                        	bits = nextBits(bits, skip+2);
                            // Publishes the updated settings so later commands and SHOW CS see the
                            // URL.
                            ctx.putProperty("cloud.storage", _props);
                            break;
                        	
                    	default:                     	
                    		try {
                    			CloudStorageUrl cloudUrl = new CloudStorageUrl(bits[skip]);
                    			_props.put(CLOUD_STR, bits[skip]);
                    			_props.put(CLOUD_URL, cloudUrl);
                    		} catch (Exception e) {
                    			String error = e.getLocalizedMessage();
                    			ctx.write(NL + error + NL);
                                return true;
                    		}
                    		bits = nextBits(bits, skip+1);
                            ctx.putProperty("cloud.storage", _props);
                            break;
                    }
            	} catch (Exception e) {
            		String msg = e.getLocalizedMessage();
        			ctx.write(NL + msg + NL);
            		writeFormatBad(ctx, (bits.length > 0 ? bits[skip]:"") + NL);
                    return true;
            	}
            	skip = 0;
            }
            return true;
        }
		return false;
	}

	private OracleOciStorageLocation getOciLocation(ScriptRunnerContext ctx) throws IOException{
		return getOciLocation(ctx, null);
	}
	/**
	 * Returns the cached connection if one exists; otherwise builds one on the stored URL, or on a
	 * copy of it qualified by qualifier so the stored URL is left unchanged. Writes a message and
	 * returns null when the URL or profile is missing, and connects before returning.
	 */
	private OracleOciStorageLocation getOciLocation(ScriptRunnerContext ctx, String qualifier) throws IOException{
   		CloudStorageUrl csUrl = (CloudStorageUrl)_props.get(CLOUD_URL);    			
   		if (_ociLocation != null) {
   			return _ociLocation;
   		}
   		if (qualifier != null && csUrl != null) {
   			csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
   			csUrl.qualifiedUrl(qualifier);
   		}
		if (csUrl == null) {
			ctx.write( Messages.getString("CSMISSING_URL")+NL + NL);
			return null;
		}

		String profile = (String)ctx.getProperty(CloudStorageCommand.OCI_PROFILE_NAME);
		if (profile != null && !profile.isEmpty()){
			_ociLocation = new OracleOciStorageLocation(csUrl, profile);
			_ociLocation.connect();
			_isConnected = true;
			return _ociLocation;
		} else {
			ctx.write( Messages.getString("CSMISSING_PROFILE")+NL + NL);
			return null;
		}
	}
	
	/**
	 * Lists names for the given type ("b", "c" or "o") under the stored qualifier, one per line,
	 * writing any error instead of throwing.
	 */
	private void writeList(ScriptRunnerContext ctx, String listType) {
		try {
			if (_ociLocation == null) {
				_ociLocation = getOciLocation(ctx);
			}
			if ( _ociLocation != null) {
	    		// Only the "name" entry of each returned map is printed.
	    		List<Map<?, ?>> list = _ociLocation.list(listType, (String)_props.get(QUALIFIER));
				if (list != null) {
				   	ctx.write(NL);
		    		for (int i=0; i<list.size(); i++){
		    			Map<?, ?> entry = list.get(i);
	    				ctx.write((String)entry.get("name") + NL);
	    			}
				}
			}
		} catch (Exception e) { 
			String error = e.getLocalizedMessage();
			ctx.write(NL + error + NL);
		} finally {
			// Disconnect always runs so no connection outlives one list, whether it succeeded,
			// failed or never connected.
			if (_ociLocation != null) {
				_ociLocation.disconnect();
				_ociLocation = null;
			}
			_isConnected = false;
		}
	}

	/**
	 * Prints part of the object named by the stored qualifier, starting at POSITION (default 0)
	 * for SIZE (default 2000), both parsed as longs; a non-numeric value ends in the catch and is
	 * reported as an error.
	 */
	private void writePeek(ScriptRunnerContext ctx) {
		InputStream inputStream = null;
		try {
			if (_ociLocation == null) {
				_ociLocation = getOciLocation(ctx, (String)_props.get(QUALIFIER));
			}
			if ( _ociLocation != null) {
				long pos = 0;
				long size = 2000;

		    	String sPos = (String)_props.get(POSITION);
		    	if (sPos != null && !sPos.isEmpty()) {
		    		pos =  Long.parseLong(sPos);
		    	}
		    	
		    	String sSize = (String)_props.get(SIZE);
		    	if (sSize != null && !sSize.isEmpty()) {
		    		size =  Long.parseLong(sSize);
		    	}
				inputStream = _ociLocation.asInputStream(null, pos, size);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));		
				StringBuffer data= new StringBuffer();
		        // Reads one character at a time until end of stream and collects the whole range
		        // before writing it.
		        char[] buffer = new char[1];
		        while (reader.read(buffer)!=-1) {
		           data.append(buffer);
		        }
	
				ctx.write(NL);
				ctx.write(data.toString());
				ctx.write(NL);
			}

		} catch (Exception e) { 
			String error = e.getLocalizedMessage();
			ctx.write(NL + error + NL);
		} finally {
			// As in writeList, the connection is dropped and the stream closed whether or not the
			// read succeeded; a close failure is written rather than thrown.
			if (_ociLocation != null) {
				_ociLocation.disconnect();
				_ociLocation = null;
			}
			try {
				_isConnected = false;
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				String error = e.getLocalizedMessage();
				ctx.write(NL + error + NL);
			}
		}
	}
	
	/**
	 * Writes the localized missing-value message with the option name filled into its placeholder.
	 */
	private void writeFormatMissing(ScriptRunnerContext ctx, String option) {
		ctx.write(MessageFormat.format(Messages.getString("CSMISSINGVALUE"), option)+NL);		
	}
	
	private void writeFormatBad(ScriptRunnerContext ctx, String option) {
		ctx.write(MessageFormat.format(Messages.getString("CSFORMATBAD"), option)+NL);		
	}
	
	/**
	 * Strips one matching pair of surrounding single or double quotes; other words are returned
	 * unchanged.
	 */
	private String unQuote(String word) {
		if (word.startsWith(SQUOTE) && word.endsWith(SQUOTE)) {
			return word.substring(1, word.length()-1);
		} else if (word.startsWith(DQUOTE) && word.endsWith(DQUOTE)) {
			return word.substring(1, word.length()-1);
		} else {
			return word;
		}
	}
	
	// returns the words after the first skip ones, or null when none are left
	private String[] nextBits(String[] bits, int skip) {
    	if (bits.length > skip) {
    		String[] rtn = new String[bits.length-skip];
    		for (int j=0; rtn.length>j; j++){
    			rtn[j] = bits[j+skip];
    		}
    		return rtn;
    	}
		return null;
	}
	
    /**
     * True only for the four storage option words; a null word makes the string switch throw,
     * which is caught and gives false.
     */
    private boolean isAnyOption(String word) {
    	try {
    		switch (word) {
    	    case DBMS_CLOUD: return true;
    	    case OCI: return true;
    	    case SWIFT: return true;
    	    case CLOUD_URL: return true;
    		}
    	} catch (Exception e) {
    		return false;
    	}
    	return false;
    }
	
	/**
	 * No work is needed before or after the command; all handling happens in handleEvent.
	 */
	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
	
	/**
	 * Handles SHOW CS, SHOW CLOUDSTORAGE and SHOW CLOUD_STORAGE by printing the stored settings
	 * with no qualifier.
	 */
	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
        String cmdTrimmed = cmd.getLoweredTrimmedNoWhitespaceSQL();
        if (cmdTrimmed.startsWith("showcs") || cmdTrimmed.startsWith("showcloudstorage") || cmdTrimmed.startsWith("showcloud_storage")) {
            	handleShow(ctx, null);
            	return true;
        }
		return false;
	}

    /**
     * Reloads the stored settings and replaces any qualifier with the given one (null clears it)
     * before printing.
     */
    public void handleShow(ScriptRunnerContext ctx, String qualifier){
        _props = (Map<String,Object>)ctx.getProperty("cloud.storage");
        if (_props == null) {
        	_props = new HashMap<String,Object>();
        } else {
        	_props.remove(CloudStorageCommand.QUALIFIER);
        }
    	_props.put(QUALIFIER, qualifier);
		showParms(ctx, _props);
    }
	
    /**
     * Builds one text block with the URL as entered, its OCI form, the qualifier and qualified OCI
     * URL if set, and the profile; conversion errors are added to the text instead of thrown, and
     * the block is written at the end.
     */
    public static void showParms(ScriptRunnerContext ctx, Map<String,Object> props) {    	
        String access = (String)props.get(ACCESS_METHOD);
  	  	
  	  	String show = ""; 
  	  	String cloudStr = (String)props.get(CLOUD_STR);
	  	if (cloudStr != null && !cloudStr.isEmpty()) { 
	  		show += "URL as specified: " + cloudStr + NL;
	  	} else {
	  		show += "Cloud Storage is not set" + NL;
	  	}
  	  	CloudStorageUrl csUrl = (CloudStorageUrl)props.get(CloudStorageCommand.CLOUD_URL);
  	  	if (csUrl != null) {    	  		
    		try {
				URL cloudUrl = csUrl.getFinalUrlAsOCI();
				show += Messages.getString("CSOCIURL")+ SPACE + (cloudUrl == null ? "" : cloudUrl.toString()) + NL;
    		} catch (Exception e) { 
    			String error = e.getLocalizedMessage(); 
    			show += NL + Messages.getString("CSOCIURL")+SPACE + error;
    		}  	  		
  	  	}
    	
        String qualifier = (String)props.get(QUALIFIER);
		try {
			if (qualifier != null && !qualifier.isEmpty()) {
		  		show += "QUALIFIER: " + qualifier + NL;
	  			// With no stored URL, the qualifier is only parsed as a URL and no qualified OCI
	  			// URL line is added; otherwise a copy of the stored URL is qualified so the stored
	  			// one is unchanged.
	  			if (csUrl == null) {
	  				csUrl = new CloudStorageUrl(qualifier);
	  			} else {
					csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
					csUrl.qualifiedUrl(qualifier);
					URL cloudUrl = csUrl.getFinalUrlAsOCI();
					show += Messages.getString("CSOCIURL")+ SPACE + (cloudUrl == null ? "" : cloudUrl.toString()) + NL;
	  			}
			}
		} catch (Exception e) { 
			String error = e.getLocalizedMessage(); 
			show += NL + Messages.getString("CSOCIURL")+SPACE + error;
		} 
	    
	    String profile = (String)ctx.getProperty(CloudStorageCommand.OCI_PROFILE_NAME);
        if (profile != null && !profile.isEmpty()) {
        	show += Messages.getString("CSPROFILE") +SPACE+ profile + NL;
        } else {
        	show += Messages.getString("CSMISSING_PROFILE")+ NL + NL;
        } 
      	
    	ctx.write(show);
        ctx.write("");
    }
	
	@Override
	public String[] getShowAliases() {
        return new String[]{CS,CLOUDSTORAGE,CLOUD_STORAGE};
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return true;
	}
	
}
