/*
 * Runs the CS, CLOUDSTORAGE and SHOW CS commands in a Session in this JVM and compares their exact
 * output. Before each test user.home is pointed at OciTestCloud.home() so the OCI profiles there
 * can be chosen with OCI PROFILE, and after it the old home is restored. Within a test, the URL,
 * qualifier and profile set by one run call stay in the Session's context for the next.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.oci.OciTestCloud;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CS, CLOUDSTORAGE and SHOW CS against the OCI stand-in, with ~/.oci/config its profiles.
 */
class CloudStorageCommandTest {
    /**
     * The user.home in force before the test, as returned by setProperty.
     */
    private String home;
    private String url;

    @BeforeEach
    void useTheCloudsProfiles() throws Exception {
        // A native object storage URL: namespace acme, bucket reports, and an empty object prefix
        // after /o/.
        url = "https://" + OciTestCloud.host() + "/n/acme/b/reports/o/";
        home = System.setProperty("user.home", OciTestCloud.home());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void csKeepsShowsAndClearsTheUrl() {
        try (Session s = new Session()) {
            // Setting the URL prints nothing; SHOW CS then reports it and notes that no profile is
            // set yet.
            assertEquals("", s.run("cs " + url));
            assertEquals("URL as specified: " + url + "\nOCI URL: " + url
                    + "\nNo OCI profile: set one with OCI PROFILE name\n\n", s.run("show cs"));
            s.run("oci profile BOB");
            // The qualifier a.txt is appended to the URL's prefix, giving the second OCI URL.
            assertEquals("URL as specified: " + url + "\nOCI URL: " + url + "\nQUALIFIER: a.txt\nOCI URL: " + url
                    + "a.txt\nOCI profile: BOB\n", s.run("cs show qualifier a.txt"));
            String swift = "https://swiftobjectstorage.eu-1.oraclecloud.com/v1/acme/reports/2024/";
            assertEquals("", s.run("cloudstorage url " + swift));
            // The swift URL is rewritten to native form: acme becomes the namespace, reports the
            // bucket and 2024/ the prefix after /o/.
            assertEquals("URL as specified: " + swift
                    + "\nOCI URL: https://objectstorage.eu-1.oraclecloud.com/n/acme/b/reports/o/2024/\n"
                    + "OCI profile: BOB\n", s.run("show cloudstorage"));
            // SET CLOUDSTORAGE is not a command; the error quotes only the first characters of the
            // line.
            assertEquals("SP2-0734: unknown command beginning \"set clouds...\" - rest of line ignored.\n",
                    s.run("set cloudstorage " + url));
            // CS with no further words clears the URL, so SHOW CS then reports it unset.
            assertEquals("Cloud storage URL cleared\n", s.run("cs"));
            assertTrue(s.run("show cs").startsWith("Cloud Storage is not set\n"), s.output());
        }
    }

    @Test
    void csListsAndPeeks() {
        try (Session s = new Session()) {
            s.run("oci profile DEFAULT\ncs " + url);
            // listc prints the compartments, one per line, after a leading blank line.
            assertEquals("\ndev\nprod\n", s.run("cs listc"));
            // dev holds no further compartments, so only the leading newline is printed.
            assertEquals("\n", s.run("cs listc dev"));
            assertEquals("\nreports\n", s.run("cs listb dev"));
            assertEquals("\n2024/numbers.txt\nhello.txt\n", s.run("cs listo"));
            assertEquals("\n2024/numbers.txt\n", s.run("cs listo 2024/"));
            assertEquals("\nhello from the bucket\n\n", s.run("cs peek hello.txt"));
            // 12 bytes from offset 10 come out as 6, 7, 8 and 9 with their newlines (two bytes
            // each), 10 with its newline (three) and the single byte 1 where the size runs out.
            assertEquals("\n6\n7\n8\n9\n10\n1\n", s.run("cs peek 2024/numbers.txt pos 10 size 12"));
            // A server error is printed as its status and message, not thrown.
            assertEquals("\n404 Not Found: Compartment nowhere not found\n", s.run("cs listb nowhere"));
            assertEquals("\nreports\n", s.run("cs listbuckets dev"));
            assertEquals("\ndev\nprod\n", s.run("cs listcompartments"));
            // Two list subcommands on one line run one after the other, each with its own leading
            // newline.
            assertEquals("\nreports\n\nbackups\n", s.run("cs listb dev listb prod"));
            s.run("cs show q hello");
            // The qualifier set with cs show q does not narrow what listo returns.
            assertEquals("\n2024/numbers.txt\nhello.txt\n", s.run("cs listo"));
        }
    }

    @Test
    void csHelpAndItsMessages() {
        try (Session s = new Session()) {
            assertTrue(s.run("cs help").startsWith("CLOUDSTORAGE (CS, CLOUD_STORAGE)\n"), s.output());
            assertEquals("No cloud storage URL: set one with CS url\n\n", s.run("cs listo"));
            assertEquals("CS url needs a value\n", s.run("cs url"));
            assertEquals("\nIndex 2 out of bounds for length 2\nCannot use CS show\n\n", s.run("cs show q"));
            // A URL without the /n/, /b/ and /o/ parts is refused.
            assertTrue(s.run("cs https://h/x/acme").startsWith("\nNot a cloud storage URL ("), s.output());
            s.run("cs " + url);
            // With a URL but no profile, listo stops at the profile message.
            assertEquals("No OCI profile: set one with OCI PROFILE name\n\n", s.run("cs listo"));
        }
    }
}
