package oracle.dbtools.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.scriptrunner.commands.Messages;

/**
 * A URL of OCI Object Storage in its native form https://host/n/namespace/b/bucket/o/object or its Swift form
 * https://host/v1/namespace/bucket/object (bucket and object may be left out), with a qualifier: an object name or
 * prefix appended to the object part.
 */
public class CloudStorageUrl {
    private static final Pattern NATIVE = Pattern.compile("/n/([^/]+)(?:/b/([^/]+)(?:/o(?:/(.*))?)?)?/?");
    private static final Pattern SWIFT = Pattern.compile("/v1/([^/]+)(?:/([^/]+)(?:/(.*))?)?/?");

    private final String protocol;
    private final String authority;
    private final boolean swift;
    private final String namespace;
    private final String bucket;
    private final String object;
    private String qualifier;

    /**
     * @throws MalformedURLException when the URL is not of either form
     */
    public CloudStorageUrl(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        Matcher m = NATIVE.matcher(parsed.getPath());
        swift = !m.matches();
        if (swift) {
            m = SWIFT.matcher(parsed.getPath());
        }
        if (!m.matches() || parsed.getAuthority() == null || parsed.getAuthority().isEmpty()) {
            throw new MalformedURLException(MessageFormat.format(Messages.getString("CSURL_BAD"), url));
        }
        protocol = parsed.getProtocol();
        authority = parsed.getAuthority();
        namespace = m.group(1);
        bucket = m.group(2);
        object = m.group(3) != null ? m.group(3) : "";
    }

    /**
     * @return the URL in the form it was given, without the qualifier: a copy made of it starts unqualified
     */
    public String getFinalUrl() {
        return build(swift, authority, object);
    }

    /**
     * @return the URL in OCI's native form (a Swift host swiftobjectstorage... becomes objectstorage...), the
     *         qualifier appended
     */
    public URL getFinalUrlAsOCI() throws MalformedURLException {
        return new URL(build(false, authority.replace("swiftobjectstorage", "objectstorage"), getObject()));
    }

    private String build(boolean asSwift, String host, String objectPart) {
        StringBuilder url = new StringBuilder(protocol).append("://").append(host).append(asSwift ? "/v1/" : "/n/")
                .append(namespace);
        if (bucket != null) {
            url.append(asSwift ? "/" : "/b/").append(bucket).append(asSwift ? "/" : "/o/").append(objectPart);
        }
        return url.toString();
    }

    /**
     * Appends qualifier (an object name or prefix) to the object part, in place of the one appended before.
     */
    public void qualifiedUrl(String qualifier) {
        this.qualifier = qualifier;
    }

    /**
     * Removes the qualifier.
     */
    public void dropQualifiedUrl() {
        qualifier = null;
    }

    /**
     * @throws MalformedURLException unless the URL (with its qualifier) names an object
     */
    public void validateUrlAsObject() throws MalformedURLException {
        if (bucket == null || getObject().isEmpty() || getObject().endsWith("/")) {
            throw new MalformedURLException(
                    MessageFormat.format(Messages.getString("CSURL_NO_OBJECT"), build(swift, authority, getObject())));
        }
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * @throws MalformedURLException when the URL names no bucket
     */
    public String getBucket() throws MalformedURLException {
        if (bucket == null) {
            throw new MalformedURLException(MessageFormat.format(Messages.getString("CSURL_NO_BUCKET"), getFinalUrl()));
        }
        return bucket;
    }

    /**
     * @return the object name or prefix with the qualifier appended; "" when there is none
     */
    public String getObject() {
        return qualifier != null ? object + qualifier : object;
    }
}
