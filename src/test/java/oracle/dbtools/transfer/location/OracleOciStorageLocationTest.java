/*
 * Builds an OracleOciStorageLocation for an object URL under namespace acme and bucket reports
 * with profile DEFAULT, connects it and calls list and asInputStream directly. Each test points
 * user.home at OciTestCloud.home() and restores it in a finally block, as the class has no
 * AfterEach. Objects, buckets and compartments are checked through the map entries each list
 * returns, and ranges through the bytes read and the errors thrown.
 */
package oracle.dbtools.transfer.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OciTestCloud;

import org.junit.jupiter.api.Test;

/**
 * The lists and ranges of an OCI storage location, against the OCI stand-in.
 */
class OracleOciStorageLocationTest {
    /**
     * The object name is appended after /o/, so an empty one leaves the URL ending at the bucket's
     * object path; each test connects before listing or reading.
     */
    private static OracleOciStorageLocation connect(String object) throws Exception {
        OracleOciStorageLocation location = new OracleOciStorageLocation(
                new CloudStorageUrl("https://" + OciTestCloud.host() + "/n/acme/b/reports/o/" + object), "DEFAULT");
        location.connect();
        return location;
    }

    private static String read(InputStream in) throws IOException {
        // try (in) closes the stream the location returned once its bytes are read.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void listKindsAndTheirQualifiers() throws Exception {
        String home = System.setProperty("user.home", OciTestCloud.home());
        try {
            OracleOciStorageLocation location = connect("2024/");
            // With the prefix 2024/ from the URL and the qualifier num, one object comes back.
            List<Map<?, ?>> objects = location.list("o", "num");
            assertEquals("2024/numbers.txt", objects.get(0).get("name"));
            assertEquals(1, objects.size());
            // With no qualifier, compartments are listed under the tenancy, so the first one's
            // compartmentId is TENANCY.
            assertEquals(OciTestCloud.TENANCY, location.list("c", null).get(0).get("compartmentId"));
            // For the b kind the qualifier is the compartment whose buckets are listed.
            assertEquals("dev", location.list("b", "dev").get(0).get("compartmentId"));
            // A compartment that does not exist gives an IOException carrying the status and
            // message.
            assertEquals("404 Not Found: Compartment none not found",
                    assertThrows(IOException.class, () -> location.list("c", "none")).getMessage());
            location.disconnect();
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void listsGoOnPastTheirFirstPageOfAThousand() throws Exception {
        String home = System.setProperty("user.home", OciTestCloud.home());
        Path acme = OciTestCloud.objects();
        try {
            // i runs from 0 to 1000, 1001 times, one past a page of a thousand, so each list needs
            // a second page.
            for (int i = 0; i <= 1000; i++) {
                // 1001 buckets in the compartment many0.
                Files.createDirectories(acme.resolve("many0/bucket" + i));
                // 1001 compartments, many0 to many1000.
                Files.createDirectories(acme.resolve("many" + i));
                // 1001 objects under the prefix many/ in the bucket reports of compartment dev.
                Files.createFile(Files.createDirectories(acme.resolve("dev/reports/many")).resolve(i + ".txt"));
            }
            OracleOciStorageLocation location = connect("many/");
            assertEquals(1001, location.list("o", null).size());
            assertEquals(1001, location.list("b", "many0").size());
            // 1003 is the 1001 new compartments plus dev and prod.
            assertEquals(1003, location.list("c", null).size());
            location.disconnect();
        } finally {
            System.setProperty("user.home", home);
            try (Stream<Path> made = Files.walk(acme)) {
                // Deletes every path whose name below the objects root contains many, in reverse
                // order so files and inner directories go before the directories that hold them.
                made.filter(p -> acme.relativize(p).toString().contains("many")).sorted(Comparator.reverseOrder())
                        .forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    void rangesOfAnObject() throws Exception {
        String home = System.setProperty("user.home", OciTestCloud.home());
        try {
            OracleOciStorageLocation location = connect("hello.txt");
            // Offset 0 and length 5 give bytes 0 to 4.
            assertEquals("hello", read(location.asInputStream(null, 0, 5)));
            // hello.txt holds 22 bytes, so from offset 15 only 7 remain and the length of 100 is
            // cut to them.
            assertEquals("bucket\n", read(location.asInputStream(null, 15, 100)));
            // Offset 22 with length 2 asks for bytes 22-23, from the offset to offset plus length
            // minus one, which starts at the object's end and is answered 416.
            String error = assertThrows(IOException.class, () -> location.asInputStream(null, 22, 2)).getMessage();
            assertTrue(error.startsWith("416 ") && error.endsWith(": Range bytes=22-23 is not in the object"), error);
            // Connecting or reading a location whose URL ends at /o/ with no object name throws
            // MalformedURLException.
            assertThrows(MalformedURLException.class, () -> connect("").asInputStream(null, 0, 1));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
