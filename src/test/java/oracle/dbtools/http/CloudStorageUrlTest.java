package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;

import org.junit.jupiter.api.Test;

/**
 * The forms of cloud storage URLs and their qualifiers.
 */
class CloudStorageUrlTest {
    @Test
    void nativeAndSwiftFormsTakeAndDropQualifiers() throws Exception {
        String dir = "https://objectstorage.eu-1.oraclecloud.com/n/ns/b/bk/o/dir/";
        CloudStorageUrl url = new CloudStorageUrl(dir);
        url.qualifiedUrl("a.txt");
        url.qualifiedUrl("b.txt");
        assertEquals(dir + "b.txt", url.getFinalUrlAsOCI().toString());
        CloudStorageUrl copy = new CloudStorageUrl(url.getFinalUrl());
        copy.qualifiedUrl("c.txt");
        assertEquals(dir + "c.txt", copy.getFinalUrlAsOCI().toString());
        url.dropQualifiedUrl();
        assertEquals(dir, url.getFinalUrlAsOCI().toString());

        CloudStorageUrl swift = new CloudStorageUrl("https://swiftobjectstorage.eu-1.oraclecloud.com:8443/v1/ns/bk/");
        swift.qualifiedUrl("x/y.csv");
        assertEquals("https://swiftobjectstorage.eu-1.oraclecloud.com:8443/v1/ns/bk/", swift.getFinalUrl());
        assertEquals("https://objectstorage.eu-1.oraclecloud.com:8443/n/ns/b/bk/o/x/y.csv",
                swift.getFinalUrlAsOCI().toString());

        CloudStorageUrl bucket = new CloudStorageUrl("https://h/n/ns/b/bk");
        bucket.qualifiedUrl("z");
        assertEquals("https://h/n/ns/b/bk/o/z", bucket.getFinalUrlAsOCI().toString());
        assertEquals("https://h/n/ns/b/bk/o/", bucket.getFinalUrl());
        assertEquals("https://h/n/ns", new CloudStorageUrl("https://h/n/ns/").getFinalUrl());
    }

    @Test
    void badUrlsAndUrlsOfNoObject() throws Exception {
        assertThrows(MalformedURLException.class, () -> new CloudStorageUrl("h/n/ns/b/bk/o/x"));
        for (String bad : new String[] { "https://h/x/ns", "https://h/n/ns/b/bk/x", "https://h/v1", "file:/n/ns" }) {
            MalformedURLException e = assertThrows(MalformedURLException.class, () -> new CloudStorageUrl(bad));
            assertTrue(e.getMessage().startsWith("Not a cloud storage URL") && e.getMessage().endsWith(bad), bad);
        }
        for (String none : new String[] { "https://h/n/ns/b/bk/o/", "https://h/v1/ns/bk/dir/", "https://h/n/ns" }) {
            MalformedURLException e = assertThrows(MalformedURLException.class,
                    () -> new CloudStorageUrl(none).validateUrlAsObject());
            assertTrue(e.getMessage().startsWith("The URL names no object: https://h/"), none);
        }
        CloudStorageUrl url = new CloudStorageUrl("https://h/n/ns/b/bk/o/dir/");
        url.qualifiedUrl("a.txt");
        url.validateUrlAsObject();
        assertThrows(MalformedURLException.class, () -> new CloudStorageUrl("https://h/n/ns").getBucket());
    }
}
