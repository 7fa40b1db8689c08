/*
 * Signs and sends OCI REST requests. getResponse passes an OCIRequest through sign, which adds a
 * date header, hashes any body and builds the signing string from the signed headers in insertion
 * order. It then puts the RSA-SHA256 signature in the Authorization header. The HTTP client is
 * made on the first request and kept until close.
 */
package oracle.dbtools.oci;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends requests to OCI over HTTPS (the JVM's trust store settings apply), signed with a profile's API key as OCI's
 * request signing asks: Signature version 1, rsa-sha256, over date (request-target) host, and
 * x-content-sha256 content-type content-length when there is a body.
 */
public class OCIRESTClient implements Closeable {
    private final String tenancy;
    private final String keyId;
    private final PrivateKey key;
    private CloseableHttpClient http;

    public OCIRESTClient(String tenancy, String user, String fingerprint, PrivateKey key) {
        this.tenancy = tenancy;
        // OCI's keyId joins tenancy, user and fingerprint with slashes, for example T/U/F.
        this.keyId = tenancy + "/" + user + "/" + fingerprint;
        this.key = key;
    }

    /**
     * @return the OCID of the tenancy, its root compartment
     */
    public String getTenancy() {
        return tenancy;
    }

    public CloseableHttpResponse getResponse(OCIRequest req) throws IOException, GeneralSecurityException {
        // Made on the first request, so a client that never sends opens nothing. createSystem
        // reads the JVM's proxy and TLS system properties.
        if (http == null) {
            http = HttpClients.createSystem();
        }
        return http.execute(sign(req));
    }

    /**
     * @return the request to https://host/target with its Authorization header
     */
    HttpUriRequest sign(OCIRequest req) throws IOException, GeneralSecurityException {
        // The method is sent in upper case, while the (request-target) line below takes it in
        // lower case.
        RequestBuilder request = RequestBuilder.create(req.getMethod().toUpperCase())
                .setUri("https://" + req.getHost() + req.getTarget());
        // Read back from the builder so that the signed path and query are the encoded ones that
        // are actually sent.
        URI uri = request.getUri();
        // Insertion order matters: the signing string and the headers list in Authorization must
        // name the headers in the same order.
        Map<String, String> signed = new LinkedHashMap<String, String>();
        // The same value is sent as the date header, so the signed and sent dates match.
        signed.put("date", DateUtils.formatDate(new Date()));
        // Lower-case method, a space, then the raw path and query, for example get
        // /n/ns/b/bk/o?prefix=a.
        signed.put("(request-target)", req.getMethod().toLowerCase() + " " + uri.getRawPath()
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        signed.put("host", req.getHost());
        request.addHeader("date", signed.get("date"));
        File body = req.getBodyFile();
        // Only a body adds the three content headers; a request without one signs just date,
        // (request-target) and host.
        if (body != null) {
            // The whole file is read to hash it, and FileEntity reads it again when sending, so it
            // must not change in between.
            byte[] content = Files.readAllBytes(body.toPath());
            String type = body.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
            signed.put("x-content-sha256",
                    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content)));
            signed.put("content-type", type);
            signed.put("content-length", String.valueOf(content.length));
            request.addHeader("x-content-sha256", signed.get("x-content-sha256"));
            // the client sends Content-Type and Content-Length of the entity
            request.setEntity(new FileEntity(body, ContentType.create(type)));
        }
        // Lines have the form "name: value" and are joined by newlines, with no newline at the
        // end.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> header : signed.entrySet()) {
            text.append(text.length() > 0 ? "\n" : "").append(header.getKey()).append(": ").append(header.getValue());
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
        request.addHeader("Authorization", "Signature version=\"1\",keyId=\"" + keyId
                + "\",algorithm=\"rsa-sha256\",headers=\"" + String.join(" ", signed.keySet()) + "\",signature=\""
                + Base64.getEncoder().encodeToString(signature.sign()) + "\"");
        // The request's own headers are added after signing, so the signature does not cover them.
        for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        return request.build();
    }

    @Override
    public void close() throws IOException {
        // Nothing to close when no request was ever sent.
        if (http != null) {
            http.close();
        }
    }
}
