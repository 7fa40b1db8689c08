/*
 * Runs the script command "oci". With "profile" and no name it lists the configured profiles, and
 * with "profile <name>" it stores a known profile name in the context. Any other form builds an
 * OCI REST request through a client made from that stored profile, so a profile must be set first.
 * Host and path come from the URL stored in the context's "cloud.storage" map for the get, put and
 * delete shortcuts, or from the tokens themselves otherwise. JSON replies are printed, and other
 * non-empty replies are saved to a file.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Map;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.oci.OCIRESTClient;
import oracle.dbtools.oci.OCIRequest;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/*
 * Command that sends signed requests to OCI using a configured profile.
 */
public class OCICommand extends CommandListener implements IHelp {
  /**
   * The lowercase word is the one matched against the statement, and the uppercase one is what
   * getCommand reports.
   */
  private static final String OCI_CMD = "oci";
  private static final String OCI_CMDU = "OCI";
  /**
   * Context property key for the chosen profile name. It is written by "oci profile <name>" and
   * read before every request.
   */
  private static final String OCI_PROFILE_NAME = "oci.profile.name";
  private static final String DELETE = "delete";
  private static final String GET = "get";
  private static final String PUT = "put";

  @Override
  public String getCommand() {
    return OCI_CMDU;
  }

  @Override
  public String getHelp() {
    return Messages.getString("OCI_CMD_HELP");
  }

  @Override
  public boolean isSqlPlus() {
    return false;
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] tokens;
    String method = null;
    String host = null;
    String body = null;    
    // Statements that do not match return false at the end, leaving them to other listeners; every
    // matched form returns true even when it only prints help or an error.
    if (matches(OCI_CMD, cmd.getSql())) {
      String command = cmd.getSql().replace("\n", " ");
      // Newlines are flattened first so a multi-line command splits the same way, e.g. "oci
      // get\ndir/a.txt" gives ["oci","get","dir/a.txt"], with tokens[0] always the command word.
      tokens = command.split("\\s+");
      String target = null;
      // Only exactly three tokens set a profile; "oci profile" and "oci profile a b" both fall
      // here and just list the profiles.
      if(tokens.length > 1 && tokens[1].equalsIgnoreCase("profile") && !(tokens.length == 3)){
        try {
          OCIProfiles p = new OCIProfiles();
          ctx.write(Messages.getString("OCI_PROFILES"));
          for(String name: p.getProfiles()){
            ctx.write("\t" + name + "\n");
          }
        } catch (IOException e) {
          ctx.write(e.getLocalizedMessage() + "\n");
        }
      }else if(tokens.length == 3 && tokens[1].equalsIgnoreCase("profile")){ //Set OCI to the profile in var
        try {
          OCIProfiles p = new OCIProfiles();
          // An unknown name prints an error and leaves any earlier profile setting in place.
          if(p.getProfiles().contains(tokens[2])){
            ctx.putProperty(OCI_PROFILE_NAME, tokens[2]);
          }else{
            ctx.write(Messages.getString("OCI_PROFILE_INVALID"));
          }
        } catch (IOException e) {
          ctx.write(e.getLocalizedMessage() + "\n");
        }
      }else{
        // Requests are only sent once a profile is set
        if (ctx.getProperty(OCI_PROFILE_NAME) != null) {
          // Valid request forms have two to five tokens, so one token or six or more only print
          // help.
          if(tokens.length == 1 || tokens.length >= 6){
            ctx.write(Messages.getString("OCI_CMD_HELP") + "\n");
            return true;
          }
          try {
            //Could be (DELETE, PUT, GET do not have to be in upper case)
            //DELETE|GET [qualifier]
            //PUT file [qualifier]
            //host method target
            //host method file target
            //DELETE, GET, PUT use the URL from Set CloudStorage
            if (tokens[1].equalsIgnoreCase(DELETE) || tokens[1].equalsIgnoreCase(GET)
                || tokens[1].equalsIgnoreCase(PUT)) {
              // Lowercased so the equals(PUT) checks below match whatever case was typed.
              method = tokens[1].toLowerCase();
              @SuppressWarnings("unchecked")
              Map<String, Object> props = (Map<String, Object>) ctx.getProperty("cloud.storage");
              CloudStorageUrl cloudUrl = null;
              if (props != null) {
                cloudUrl = (CloudStorageUrl) props.get("cloud_url");
              }
              if(cloudUrl == null){
                ctx.write("Either use Set CloudStorage or specify Host on OCI commands\n");
                ctx.write(Messages.getString("OCI_HOST") + "\n");
                return true;
              }
              String qualifierPath = null;
              // Token mapping: "get|delete q" gives a qualifier, "put f" gives a body file, and
              // "put f q" gives both; e.g. "oci put data.csv dir/data.csv" sends data.csv to
              // dir/data.csv. Other lengths use the bare stored URL.
              if (method.equals(PUT) == false && tokens.length == 3) {
                qualifierPath = tokens[2];
              } else if (method.equals(PUT) && tokens.length == 3) {
                body = tokens[2];
              } else if (method.equals(PUT) && tokens.length == 4) {
                body = tokens[2];
                qualifierPath = tokens[3];
              }
              // The qualifier is applied to a new CloudStorageUrl built from the stored URL's
              // final form, not to the object held in the context.
              CloudStorageUrl csUrl = new CloudStorageUrl(cloudUrl.getFinalUrl());
              if (qualifierPath != null) {
                csUrl.qualifiedUrl(qualifierPath);
              }
              URL url = csUrl.getFinalUrlAsOCI();
              if (method.equalsIgnoreCase(DELETE) || method.equalsIgnoreCase(GET) || method.equalsIgnoreCase(PUT)) {
                csUrl.validateUrlAsObject();
              }              
              // The authority (host plus any port) and the path of the OCI-form URL become the
              // request's host and target.
              host = url.getAuthority();
              target = url.getPath();
              csUrl.dropQualifiedUrl();
            //If there are 4 elems its host method target
            } else if (tokens.length == 4) {
              host = tokens[1];
              method = tokens[2];
              target = tokens[3];
            } else if(tokens.length == 5){
              host = tokens[1];
              method = tokens[2];
              body = tokens[3];
              target = tokens[4];
            } else{
              ctx.write(Messages.getString("OCI_CMD_HELP") + "\n");
              return true;
            }
            OCIProfiles p = new OCIProfiles();
            OCIRESTClient client = p.getOciClient((String) ctx.getProperty(OCI_PROFILE_NAME));
            //Now can use all the parts to get response to OCI command.
            OCIRequest req = null;
            if(body == null){
              req = new OCIRequest.Builder().host(host).method(method).target(target).build();
            }else if(body != null){ //This means method, target, bodyFile
              // The body path is resolved against the script's current directory and must be an
              // existing regular file; otherwise the IOException is reported by the handler below.
              if(!body.isEmpty()){
                body = ctx.prependCD(body);
                File bodyFile = new File(body);
                if(!bodyFile.isFile()){
                  throw new IOException(body + " is not a file");
                }
                req = new OCIRequest.Builder().host(host).method(method).bodyFile(new File(body)).target(target).build();                
              }
            }            
            // Both the response and the client are closed when this block ends, even if writing
            // the output fails.
            try (client; CloseableHttpResponse response = client.getResponse(req)) {
            ctx.write("Status:" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + "\n");
            // A response may have no entity
            HttpEntity ent = response.getEntity();
            String ct = null;
            if(ent!=null && ent.getContentType()!=null){
              ct = ent.getContentType().getValue();
            }else{
              // With no entity or no content type, the reply is treated as non-JSON and goes to
              // the file branch.
              ct = "application/octect";
            }            
            if(ct.startsWith("application/json")){
              String ret = "";
              if (response != null && response.getEntity() != null) {
                // JSON bodies are decoded as UTF-8 and written to the script output.
                ret = EntityUtils.toString(response.getEntity(), "UTF-8");
              }
              ctx.write(ret + "\n");
            //Any other non-empty content is saved to a file
            }else if(ent != null && ent.getContentLength() != 0L){
                String fname = "response.oci";
                // The file is named after the request's final path when it is not blank, otherwise
                // "response.oci".
                if(req.getFinalPath() != null && !req.getFinalPath().trim().equals("")){
                  fname = req.getFinalPath();
                }
                Path to = FileUtils.getNewOrExistingPath(ctx, fname);
                ctx.write(MessageFormat.format(Messages.getString("OCI_FILE_SAVED"), to.toAbsolutePath()));
                try(InputStream inputStream = ent.getContent()){
                  // An existing file at the chosen path is overwritten.
                  Files.copy(inputStream, to, StandardCopyOption.REPLACE_EXISTING);
                }
              }                
            }
          } catch (MalformedURLException e) {
            ctx.write("\n" + e.getLocalizedMessage() + "\n");
          } catch (InvalidKeyException e) {
            ctx.write("\n" + e.getLocalizedMessage() + "\n");
          } catch (SignatureException e) {
            ctx.write("\n" + e.getLocalizedMessage() + "\n");
          } catch (UnsupportedEncodingException e) {
            ctx.write("\n" + e.getLocalizedMessage() + "\n");
          } catch (GeneralSecurityException e) {
            ctx.write("\n" + e.getLocalizedMessage() + "\n");
          } catch (IOException e) {
            ctx.write("\n" + e.getLocalizedMessage() + "\n");
          }
        }else{
          ctx.write(Messages.getString("OCI_CMD_HELP") + "\n");
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * No setup is needed before the command; all work happens in handleEvent.
   */
  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // nothing to do
  }

  /**
   * No cleanup is needed, because handleEvent closes the client and response itself.
   */
  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // nothing to do
  }
}
