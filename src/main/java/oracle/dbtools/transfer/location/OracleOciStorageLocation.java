package oracle.dbtools.transfer.location;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.jr.ob.JSON;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.oci.OCIRESTClient;
import oracle.dbtools.oci.OCIRequest;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * OCI Object Storage at a cloud storage URL, reached with an OCI profile: the buckets of a compartment, the
 * compartments of a parent (from the identity host), the objects of the URL's bucket, a range of an object.
 */
public class OracleOciStorageLocation {
    private final CloudStorageUrl url;
    private final String profile;
    private OCIRESTClient client;
    private String nextPage;

    public OracleOciStorageLocation(CloudStorageUrl url, String profile) {
        this.url = url;
        this.profile = profile;
    }

    /**
     * Makes the client of the profile.
     */
    public void connect() throws IOException {
        try {
            client = new OCIProfiles().getOciClient(profile);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getLocalizedMessage(), e);
        }
    }

    public void disconnect() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            // nothing is left to release
        }
        client = null;
    }

    /**
     * @param listType "b" the buckets of the compartment qualifier, "c" the compartments of the compartment
     *                 qualifier (the tenancy when null), "o" the objects whose names start with the URL's object
     *                 part and qualifier
     * @return one map per entry, each with its "name", from every page of the listing
     */
    @SuppressWarnings("unchecked")
    public List<Map<?, ?>> list(String listType, String qualifier) throws IOException, GeneralSecurityException {
        URL oci = url.getFinalUrlAsOCI();
        String ns = "/n/" + url.getNamespace();
        switch (listType) {
        case "b":
            return getPages(oci.getAuthority(),
                    ns + "/b?limit=1000&compartmentId=" + encode(qualifier));
        case "c":
            return getPages(oci.getAuthority().replace("objectstorage", "identity"),
                    "/20160918/compartments?limit=1000&compartmentId="
                            + encode(qualifier != null ? qualifier : client.getTenancy()));
        default:
            String prefix = url.getObject() + (qualifier != null ? qualifier : "");
            List<Map<?, ?>> list = new ArrayList<Map<?, ?>>();
            String start = null;
            do {
                Map<?, ?> objects = (Map<?, ?>) getJson(oci.getAuthority(), ns + "/b/" + url.getBucket()
                        + "/o?limit=1000&prefix=" + encode(prefix) + (start != null ? "&start=" + encode(start) : ""));
                list.addAll((List<Map<?, ?>>) objects.get("objects"));
                start = (String) objects.get("nextStartWith");
            } while (start != null);
            return list;
        }
    }

    /**
     * @return the entries of a listing whose pages after the first are those opc-next-page names
     */
    @SuppressWarnings("unchecked")
    private List<Map<?, ?>> getPages(String host, String target) throws IOException, GeneralSecurityException {
        List<Map<?, ?>> list = new ArrayList<Map<?, ?>>();
        String page = null;
        do {
            list.addAll((List<Map<?, ?>>) getJson(host, target + (page != null ? "&page=" + encode(page) : "")));
            page = nextPage;
        } while (page != null);
        return list;
    }

    /**
     * @return size bytes of the URL's object from pos
     */
    public InputStream asInputStream(String path, long pos, long size) throws IOException, GeneralSecurityException {
        url.validateUrlAsObject();
        URL oci = url.getFinalUrlAsOCI();
        return send(new OCIRequest.Builder().host(oci.getAuthority()).method("get").target(oci.getPath())
                .header("Range", "bytes=" + pos + "-" + (pos + size - 1)).build()).getEntity().getContent();
    }

    private Object getJson(String host, String target) throws IOException, GeneralSecurityException {
        try (CloseableHttpResponse response = send(new OCIRequest.Builder().host(host).method("get").target(target)
                .build())) {
            Header next = response.getFirstHeader("opc-next-page");
            nextPage = next != null ? next.getValue() : null;
            return JSON.std.anyFrom(response.getEntity().getContent());
        }
    }

    /**
     * @throws IOException with the status and the service's message when the answer is not a success
     */
    private CloseableHttpResponse send(OCIRequest req) throws IOException, GeneralSecurityException {
        CloseableHttpResponse response = client.getResponse(req);
        int status = response.getStatusLine().getStatusCode();
        if (status < 300) {
            return response;
        }
        String error = status + " " + response.getStatusLine().getReasonPhrase();
        try {
            Object message = JSON.std.mapFrom(EntityUtils.toString(response.getEntity())).get("message");
            error += message != null ? ": " + message : "";
        } catch (IOException | RuntimeException e) {
            // no message from the service
        } finally {
            response.close();
        }
        throw new IOException(error);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }
}
