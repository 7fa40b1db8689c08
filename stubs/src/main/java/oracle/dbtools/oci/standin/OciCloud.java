/*
 * Stand-in for the OCI cloud (which can't be had here): Object Storage and the compartments of Identity over a local
 * folder, on HTTPS at localhost with a self-signed certificate it makes at start (with the JDK's keytool) and writes
 * to a trust store for its clients. It takes the public keys of the profiles of an OCI config file at start, as the
 * cloud keeps the API keys uploaded to it; a request whose signature does not verify with the key of the profile its
 * keyId names (tenancy/user/fingerprint) is answered 401.
 *
 * The folder holds <namespace>/<compartment>/<bucket>/<object>: the namespace is its first folder, the compartments
 * (their name is their OCID) all lie in the tenancy, an object name with / is a file in sub-folders. Lists come in pages
 * of at most limit (1000 when not given) entries as OCI's do: objects name the next page's first in nextStartWith,
 * buckets and compartments give the next page in the header opc-next-page.
 *
 *   java -cp target/sqlcl.jar oracle.dbtools.oci.standin.OciCloud folder port truststore.p12 [oci-config]
 *
 * (port 0: a free one; the trust store password is "ocicloud"; the config defaults as OCIProfiles finds it.)
 */
package oracle.dbtools.oci.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.jr.ob.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.dbtools.oci.OCIProfiles;

/**
 * Each request is read whole and checked by verify against the public keys that start gathered
 * from the profiles, then routed by its path to the compartment listing, the namespace name, or
 * the bucket and object handlers over the folder. Every answer, errors included, goes out through
 * reply, as JSON or as raw bytes. start must run before any request is served, and stop needs a
 * prior start.
 */
public class OciCloud implements HttpHandler {
    public static final String PASSWORD = "ocicloud";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Path root;
    private final OCIProfiles profiles;
    private final Map<String, PublicKey> keys = new HashMap<String, PublicKey>();
    private HttpsServer server;

    public OciCloud(Path root, OCIProfiles profiles) {
        this.root = root;
        this.profiles = profiles;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: OciCloud folder port truststore.p12 [oci-config]");
            System.exit(2);
        }
        OciCloud cloud = new OciCloud(Paths.get(args[0]),
                args.length > 3 ? new OCIProfiles(Paths.get(args[3])) : new OCIProfiles());
        int port = cloud.start(Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("OCI stand-in at https://localhost:" + port + " over " + args[0] + ", trust store "
                + args[2] + " (password " + PASSWORD + ")");
    }

    /**
     * Takes the profiles' keys, makes the certificate, writes the trust store and starts serving.
     * @return the port
     */
    public int start(int port, Path trustStore) throws IOException, GeneralSecurityException, InterruptedException {
        for (String profile : profiles.getProfiles()) {
            try {
                Map<String, String> values = profiles.getProfile(profile);
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) profiles.getKey(profile);
                keys.put(values.get("tenancy") + "/" + values.get("user") + "/" + values.get("fingerprint"),
                        KeyFactory.getInstance("RSA")
                                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
            } catch (IOException | GeneralSecurityException e) {
                System.err.println(e.getMessage());
            }
        }
        Path dir = Files.createTempDirectory("ocicloud");
        Path keyStore = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ocicloud", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "365", "-storetype", "PKCS12", "-keystore",
                keyStore.toString(), "-storepass", PASSWORD).redirectErrorStream(true).start();
        String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + said);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        Files.delete(keyStore);
        Files.delete(dir);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ocicloud", keys.getCertificate("ocicloud"));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String tenancy = verify(ex, body);
            if (tenancy == null) {
                error(ex, 401, "NotAuthenticated",
                        "The required information to complete authentication was not provided or was incorrect.");
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/20160918/compartments")) {
                compartments(ex, tenancy, query);
            } else if (path.matches("/n/?")) {
                json(ex, 200, namespace().getFileName().toString());
            } else if (path.startsWith("/n/")) {
                objectStorage(ex, path.split("/", 7), query, body);
            } else {
                error(ex, 404, "NotFound", "No such resource: " + path);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            error(ex, 500, "InternalServerError", String.valueOf(e));
        }
    }

    /**
     * @return the tenancy of the keyId when the request's signature verifies with its profile's key, else null
     */
    private String verify(HttpExchange ex, byte[] body) throws GeneralSecurityException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = new HashMap<String, String>();
        Matcher m = PARAM.matcher(auth != null && auth.startsWith("Signature ") ? auth : "");
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        List<String> headers = Arrays.asList(params.getOrDefault("headers", "").split(" "));
        // The date header has to be signed, but its value is never compared with the clock,
        // whereas OCI refuses a request whose date is too far from its own time.
        if (!"1".equals(params.get("version")) || !"rsa-sha256".equals(params.get("algorithm"))
                || !headers.containsAll(List.of("date", "(request-target)", "host")) || body.length > 0
                        && !headers.containsAll(List.of("x-content-sha256", "content-type", "content-length"))) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String name : headers) {
            String query = ex.getRequestURI().getRawQuery();
            String value = name.equals("(request-target)") ? ex.getRequestMethod().toLowerCase() + " "
                    + ex.getRequestURI().getRawPath() + (query != null ? "?" + query : "")
                    : ex.getRequestHeaders().getFirst(name);
            if (value == null) {
                return null;
            }
            text.append(text.length() > 0 ? "\n" : "").append(name).append(": ").append(value);
        }
        if (headers.contains("x-content-sha256") && !ex.getRequestHeaders().getFirst("x-content-sha256").equals(
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)))) {
            return null;
        }
        PublicKey key = keys.get(params.get("keyId"));
        if (key == null) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(params.getOrDefault("signature", "")))
                ? params.get("keyId").split("/")[0] : null;
    }

    private Path namespace() throws IOException {
        try (Stream<Path> dirs = Files.list(root)) {
            return dirs.filter(Files::isDirectory).sorted().findFirst()
                    .orElseThrow(() -> new IOException("no namespace in " + root));
        }
    }

    private void compartments(HttpExchange ex, String tenancy, Map<String, String> query) throws IOException {
        String parent = query.get("compartmentId");
        Path ns = namespace();
        if (tenancy.equals(parent)) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Path c : folders(ns)) {
                // Each compartment carries only these four fields, and its id and name are both
                // the folder name; the Identity service also returns fields such as description
                // and timeCreated.
                list.add(entry("id", c.getFileName().toString(), "name", c.getFileName().toString(), "compartmentId",
                        tenancy, "lifecycleState", "ACTIVE"));
            }
            json(ex, 200, page(ex, list, query));
        } else if (parent != null && Files.isDirectory(ns.resolve(parent))) {
            json(ex, 200, List.of());
        } else {
            error(ex, 404, "NotAuthorizedOrNotFound", "Compartment " + parent + " not found");
        }
    }

    /** parts: "", "n", namespace, "b", bucket, "o", object */
    private void objectStorage(HttpExchange ex, String[] parts, Map<String, String> query, byte[] body)
            throws IOException {
        Path ns = root.resolve(parts[2]);
        String method = ex.getRequestMethod();
        if (!Files.isDirectory(ns) || parts.length < 4 || !parts[3].equals("b")) {
            error(ex, 404, "NamespaceNotFound", "No namespace " + parts[2]);
        } else if (parts.length == 4) {
            Path compartment = ns.resolve(query.getOrDefault("compartmentId", "?"));
            if (!Files.isDirectory(compartment)) {
                error(ex, 404, "NotAuthorizedOrNotFound", "Compartment " + query.get("compartmentId") + " not found");
                return;
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Path b : folders(compartment)) {
                list.add(entry("namespace", parts[2], "name", b.getFileName().toString(), "compartmentId",
                        compartment.getFileName().toString()));
            }
            json(ex, 200, page(ex, list, query));
        } else {
            Path bucket = null;
            // The bucket is sought in every compartment, and if several hold a folder of that
            // name, the last one in sorted order wins; in OCI a bucket name is unique within its
            // namespace.
            for (Path c : folders(ns)) {
                bucket = Files.isDirectory(c.resolve(parts[4])) ? c.resolve(parts[4]) : bucket;
            }
            if (bucket == null || parts.length < 6 || !parts[5].equals("o")) {
                error(ex, 404, "BucketNotFound", "No bucket " + parts[4]);
            } else if (parts.length == 6 || parts[6].isEmpty()) {
                objects(ex, bucket, query);
            } else {
                object(ex, method, bucket.resolve(parts[6]), body);
            }
        }
    }

    /** at most limit objects from start on; nextStartWith names the first one of the next page */
    private void objects(HttpExchange ex, Path bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String start = query.getOrDefault("start", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        page.put("objects", list);
        try (Stream<Path> files = Files.walk(bucket)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String name = bucket.relativize(f).toString().replace('\\', '/');
                if (name.startsWith(prefix) && name.compareTo(start) >= 0) {
                    if (list.size() == limit) {
                        page.put("nextStartWith", name);
                        break;
                    }
                    // Each entry always carries the size, whereas OCI's ListObjects gives only
                    // names unless its fields parameter asks for more; fields is not read here.
                    list.add(entry("name", name, "size", Files.size(f)));
                }
            }
        }
        json(ex, 200, page);
    }

    /** at most limit entries of list from the page (an index) on; opc-next-page names the next page */
    private static List<Map<String, Object>> page(HttpExchange ex, List<Map<String, Object>> list,
            Map<String, String> query) {
        int from = Integer.parseInt(query.getOrDefault("page", "0"));
        int to = Math.min(list.size(), from + Integer.parseInt(query.getOrDefault("limit", "1000")));
        if (to < list.size()) {
            // The next-page token is the decimal index of the next page's first entry, where OCI's
            // token is opaque. For example, with limit 2 over 5 entries, page 0 gives to = 2, and
            // since 2 < 5 the token is "2".
            ex.getResponseHeaders().set("opc-next-page", String.valueOf(to));
        }
        return list.subList(from, to);
    }

    private void object(HttpExchange ex, String method, Path file, byte[] body) throws IOException {
        if (method.equals("PUT")) {
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            // A stored object is answered with an empty 200 and no ETag or opc-content-md5 header,
            // both of which OCI's PutObject returns.
            reply(ex, 200, null, new byte[0]);
        } else if (!Files.isRegularFile(file)) {
            error(ex, 404, "ObjectNotFound", "No object " + file.getFileName());
        } else if (method.equals("DELETE")) {
            Files.delete(file);
            reply(ex, 204, null, null);
        } else {
            byte[] content = Files.readAllBytes(file);
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = RANGE.matcher(range != null ? range : "");
            if (!m.matches()) {
                reply(ex, 200, "application/octet-stream", content);
                return;
            }
            int from = Integer.parseInt(m.group(1));
            int last = content.length - 1;
            int to = m.group(2).isEmpty() ? last : Math.min(Integer.parseInt(m.group(2)), last);
            if (from >= content.length || to < from) {
                error(ex, 416, "InvalidRange", "Range " + range + " is not in the object");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            reply(ex, 206, "application/octet-stream", Arrays.copyOfRange(content, from, to + 1));
        }
    }

    private static List<Path> folders(Path dir) throws IOException {
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
    }

    private static Map<String, Object> entry(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        for (String param : raw != null ? raw.split("&") : new String[0]) {
            String[] kv = param.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, entry("code", code, "message", message));
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        reply(ex, status, "application/json", JSON.std.asBytes(value));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] content) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, content == null ? -1 : content.length == 0 ? -1 : content.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (content != null) {
                out.write(content);
            }
        }
    }
}
