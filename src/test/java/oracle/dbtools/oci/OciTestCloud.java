package oracle.dbtools.oci;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

import oracle.dbtools.oci.standin.OciCloud;

/**
 * The OCI stand-in of the tests, started once per JVM (the JVM's trust store set to its certificate) over a folder
 * of the namespace acme: compartment dev with bucket reports (hello.txt, 2024/numbers.txt), compartment prod with
 * bucket backups. Its OCI config has the profiles DEFAULT and BOB with a key made here; home() holds it as
 * ~/.oci/config, stranger() the same config with another key.
 */
public final class OciTestCloud {
    public static final String TENANCY = "ocid1.tenancy.oc1..acme";
    private static Path dir;
    private static String host;

    private OciTestCloud() {
    }

    /** @return localhost:port of the stand-in */
    public static synchronized String host() throws Exception {
        if (host == null) {
            dir = Files.createTempDirectory("ocitest");
            Path reports = Files.createDirectories(dir.resolve("cloud/acme/dev/reports/2024"));
            Files.writeString(reports.resolve("../hello.txt"), "hello from the bucket\n");
            StringBuilder numbers = new StringBuilder();
            for (int i = 1; i <= 200; i++) {
                numbers.append(i).append('\n');
            }
            Files.writeString(reports.resolve("numbers.txt"), numbers);
            Files.createDirectories(dir.resolve("cloud/acme/prod/backups"));
            Path config = writeConfig(dir.resolve("home"));
            writeConfig(dir.resolve("stranger"));
            Path trust = dir.resolve("trust.p12");
            int port = new OciCloud(dir.resolve("cloud"), new OCIProfiles(config)).start(0, trust);
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", OciCloud.PASSWORD);
            host = "localhost:" + port;
        }
        return host;
    }

    /** @return the folder of the objects of the namespace */
    public static Path objects() throws Exception {
        host();
        return dir.resolve("cloud/acme");
    }

    /** @return the home whose config holds the key the stand-in knows */
    public static String home() throws Exception {
        host();
        return dir.resolve("home").toString();
    }

    /** @return a home whose config names the same users with another key */
    public static String stranger() throws Exception {
        host();
        return dir.resolve("stranger").toString();
    }

    private static Path writeConfig(Path home) throws Exception {
        Path oci = Files.createDirectories(home.resolve(".oci"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.writeString(oci.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(
                        generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        return Files.writeString(oci.resolve("config"), "[DEFAULT]\nuser=ocid1.user.oc1..alice\n"
                + "fingerprint=12:34:56:78:90:ab:cd:ef:12:34:56:78:90:ab:cd:ef\nkey_file=" + oci.resolve("key.pem")
                + "\ntenancy=" + TENANCY + "\nregion=us-ashburn-1\n\n[BOB]\nuser=ocid1.user.oc1..bob\n"
                + "fingerprint=aa:bb:cc:dd:ee:ff:00:11:22:33:44:55:66:77:88:99\n");
    }
}
