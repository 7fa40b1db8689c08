package oracle.dbtools.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCI request signing: the signed headers and the string signed.
 */
class OCIRESTClientTest {
    private static final Pattern AUTHORIZATION = Pattern.compile("Signature version=\"1\",keyId=\"t/u/f:1\","
            + "algorithm=\"rsa-sha256\",headers=\"([^\"]*)\",signature=\"([^\"]*)\"");

    private static String verified(KeyPair keys, HttpUriRequest request, String signed) throws Exception {
        Matcher m = AUTHORIZATION.matcher(request.getFirstHeader("Authorization").getValue());
        assertTrue(m.matches(), m.toString());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keys.getPublic());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(m.group(2))), signed);
        return m.group(1);
    }

    @Test
    void getSignsDateTargetAndHostPutAlsoItsBody(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        OCIRESTClient client = new OCIRESTClient("t", "u", "f:1", keys.getPrivate());

        HttpUriRequest get = client.sign(new OCIRequest.Builder().host("h:8443").method("get")
                .target("/n/ns/b?compartmentId=a%2Fb").header("Range", "bytes=0-9").build());
        assertEquals("https://h:8443/n/ns/b?compartmentId=a%2Fb", get.getURI().toString());
        String date = get.getFirstHeader("date").getValue();
        assertTrue(date.matches("\\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT"), date);
        assertEquals("date (request-target) host", verified(keys, get, "date: " + date
                + "\n(request-target): get /n/ns/b?compartmentId=a%2Fb\nhost: h:8443"));

        byte[] body = "{\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("body.json"), body);
        HttpUriRequest put = client.sign(new OCIRequest.Builder().host("h").method("PUT").bodyFile(file.toFile())
                .target("/n/ns/b/bk/o/x.json").build());
        String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        assertEquals(sha, put.getFirstHeader("x-content-sha256").getValue());
        assertEquals("date (request-target) host x-content-sha256 content-type content-length", verified(keys, put,
                "date: " + put.getFirstHeader("date").getValue() + "\n(request-target): put /n/ns/b/bk/o/x.json\n"
                        + "host: h\nx-content-sha256: " + sha + "\ncontent-type: application/json\ncontent-length: "
                        + body.length));
        // the client sends the type and length signed
        assertEquals("application/json", ((HttpEntityEnclosingRequest) put).getEntity().getContentType().getValue());
        assertEquals(body.length, ((HttpEntityEnclosingRequest) put).getEntity().getContentLength());
    }
}
