/*
 * Runs OCI commands in a Session in this JVM, with user.home pointed at OciTestCloud.home() for
 * each test and restored after it. A request goes either to the CS URL kept in the context or to a
 * host, method and target given on the command, and files named on the command are read from or
 * written to the directory in script.runner.cd_command. The tests check the printed status and
 * body and, through OciTestCloud.objects(), the stored objects themselves.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.oci.OciTestCloud;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCI against the OCI stand-in, with ~/.oci/config its profiles.
 */
class OCICommandTest {
    private String home;
    /**
     * The server's host, used to build the CS URL and the host form of OCI commands.
     */
    private String host;

    @BeforeEach
    void useTheCloudsProfiles() throws Exception {
        host = OciTestCloud.host();
        home = System.setProperty("user.home", OciTestCloud.home());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void ociProfileListsAndSetsProfiles() {
        try (Session s = new Session()) {
            // Without a name, OCI PROFILE lists the profiles of the config file.
            assertEquals("OCI profiles:\n\tDEFAULT\n\tBOB\n", s.run("oci profile"));
            assertEquals("", s.run("oci profile BOB"));
            // The chosen profile is kept in the context property oci.profile.name.
            assertEquals("BOB", s.ctx.getProperty("oci.profile.name"));
            assertEquals("That is no profile of the OCI config file: OCI PROFILE lists them\n",
                    s.run("oci profile NOBODY"));
            // GET with neither a CS URL nor a host has nothing to send to, so the usage is
            // printed.
            assertEquals("Either use Set CloudStorage or specify Host on OCI commands\n"
                    + "Usage: OCI host method [file] target\n", s.run("oci get"));
        }
    }

    @Test
    void ociPutGetDeleteThroughTheCsUrl(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("up.txt"), "put here\n");
        try (Session s = new Session()) {
            // Relative file names such as up.txt resolve against this directory.
            s.ctx.putProperty("script.runner.cd_command", dir.toString());
            // The bucket backups belongs to the compartment prod, and object names are placed
            // under the prefix put/.
            s.run("oci profile DEFAULT\ncs https://" + host + "/n/acme/b/backups/o/put/");
            assertEquals("Status:200 OK\n", s.run("oci put up.txt copy.txt"));
            // The object is stored on disk as compartment, bucket, then the object name with its
            // prefix.
            assertEquals("put here\n", Files.readString(OciTestCloud.objects().resolve("prod/backups/put/copy.txt")));
            // GET saves the body in the cd directory under the object's name and says where.
            assertEquals("Status:200 OK\nSaved the response to " + dir.resolve("copy.txt") + "\n",
                    s.run("oci get copy.txt"));
            assertEquals("put here\n", Files.readString(dir.resolve("copy.txt")));
            // The method word is matched without regard to case, and a delete answers 204.
            assertEquals("Status:204 No Content\n", s.run("oci DELETE copy.txt"));
            assertFalse(Files.exists(OciTestCloud.objects().resolve("prod/backups/put/copy.txt")));
            // After the delete the CS URL still ends at the prefix put/, which names no object, so
            // GET is refused with that message.
            assertEquals("\nThe URL names no object: https://" + host + "/n/acme/b/backups/o/put/\n", s.run("oci get"));
        }
    }

    @Test
    void ociHostMethodTargetWithAndWithoutBody(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("doc.json"), "{\"a\":1}");
        try (Session s = new Session()) {
            s.ctx.putProperty("script.runner.cd_command", dir.toString());
            s.run("oci profile BOB");
            // In the host form the target is a path with a query; listing the buckets of
            // compartment dev returns the JSON array as the body.
            assertEquals("Status:200 OK\n[{\"namespace\":\"acme\",\"name\":\"reports\",\"compartmentId\":\"dev\"}]\n",
                    s.run("oci " + host + " GET /n/acme/b?compartmentId=dev"));
            // PUT with a file sends its content to the given object path.
            assertEquals("Status:200 OK\n", s.run("oci " + host + " put doc.json /n/acme/b/backups/o/doc.json"));
            assertEquals("{\"a\":1}", Files.readString(OciTestCloud.objects().resolve("prod/backups/doc.json")));
        }
    }

    @Test
    void aRequestSignedWithAnotherKeyIsRefused() throws Exception {
        // Points home at OciTestCloud.stranger(), whose DEFAULT profile signs with a key the
        // server does not accept; the AfterEach still restores the home saved before the test.
        System.setProperty("user.home", OciTestCloud.stranger());
        try (Session s = new Session()) {
            assertEquals("Status:401 Unauthorized\n{\"code\":\"NotAuthenticated\",\"message\":\"The required "
                    + "information to complete authentication was not provided or was incorrect.\"}\n",
                    s.run("oci profile DEFAULT\noci " + host + " get /n/"));
        }
    }
}
