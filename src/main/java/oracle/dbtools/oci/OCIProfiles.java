package oracle.dbtools.oci;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.raptor.scriptrunner.commands.Messages;

/**
 * The profiles of the OCI config file (env OCI_CLI_CONFIG_FILE, else ~/.oci/config): its [sections] of
 * key=value lines (user, tenancy, fingerprint, key_file, region); a profile takes the values it lacks from
 * [DEFAULT].
 */
public class OCIProfiles {
    private static final String[] REQUIRED = { "user", "tenancy", "fingerprint", "key_file" };

    private final Path file;

    public OCIProfiles() {
        this(Paths.get(expand(Objects.requireNonNullElse(System.getenv("OCI_CLI_CONFIG_FILE"), "~/.oci/config"))));
    }

    public OCIProfiles(Path file) {
        this.file = file;
    }

    /**
     * @return the profile names in the order of the file
     */
    public List<String> getProfiles() throws IOException {
        return new ArrayList<String>(read().keySet());
    }

    /**
     * @return the values of the profile, with those of DEFAULT it lacks
     * @throws IOException when the file has no such profile or it lacks a value the signing needs
     */
    public Map<String, String> getProfile(String profile) throws IOException {
        Map<String, Map<String, String>> profiles = read();
        if (profile == null || !profiles.containsKey(profile)) {
            throw new IOException(MessageFormat.format(Messages.getString("OCI_NO_PROFILE"), profile, file));
        }
        Map<String, String> values = new HashMap<String, String>();
        if (profiles.containsKey("DEFAULT")) {
            values.putAll(profiles.get("DEFAULT"));
        }
        values.putAll(profiles.get(profile));
        for (String key : REQUIRED) {
            if (!values.containsKey(key)) {
                throw new IOException(MessageFormat.format(Messages.getString("OCI_PROFILE_LACKS"), profile, key));
            }
        }
        return values;
    }

    /**
     * @return the private key of the profile's key_file (PKCS#8 PEM)
     */
    public PrivateKey getKey(String profile) throws IOException, GeneralSecurityException {
        Path keyFile = Paths.get(expand(getProfile(profile).get("key_file")));
        String pem = Files.readString(keyFile, StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * @return a client that signs its requests with the profile's key
     */
    public OCIRESTClient getOciClient(String profile) throws IOException, GeneralSecurityException {
        Map<String, String> values = getProfile(profile);
        return new OCIRESTClient(values.get("tenancy"), values.get("user"), values.get("fingerprint"), getKey(profile));
    }

    private Map<String, Map<String, String>> read() throws IOException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException e) {
            throw new IOException(MessageFormat.format(Messages.getString("OCI_NO_CONFIG"), file), e);
        }
        Map<String, Map<String, String>> profiles = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> section = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = profiles.computeIfAbsent(line.substring(1, line.length() - 1).trim(),
                        k -> new HashMap<String, String>());
            } else if (section != null && line.contains("=") && !line.startsWith("#") && !line.startsWith(";")) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return profiles;
    }

    private static String expand(String path) {
        return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
    }
}
