/*
 * Describes one request to an OCI service: host, method, target (path plus query), an optional
 * body file and extra headers. The nested Builder collects the values through chained setters, and
 * build copies them into a new request. Nothing is checked when the request is built, so any value
 * left unset stays null in the request.
 */
package oracle.dbtools.oci;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to an OCI service: host, method, target (path and query), an optional body file and extra headers.
 */
public class OCIRequest {
    private final String host;
    private final String method;
    private final String target;
    private final File bodyFile;
    private final Map<String, String> headers;

    private OCIRequest(Builder b) {
        host = b.host;
        method = b.method;
        target = b.target;
        bodyFile = b.bodyFile;
        headers = b.headers;
    }

    public String getHost() {
        return host;
    }

    public String getMethod() {
        return method;
    }

    public String getTarget() {
        return target;
    }

    public File getBodyFile() {
        return bodyFile;
    }

    public Map<String, String> getHeaders() {
        // The map keeps headers in the order they were first added, because the builder fills a
        // LinkedHashMap.
        return headers;
    }

    /**
     * @return the last segment of the target's path
     */
    public String getFinalPath() {
        // Drops the query first, so a slash inside the query cannot move the cut. For example,
        // "/n/ns/b/bkt/o/data.csv?x=a/b" becomes "/n/ns/b/bkt/o/data.csv".
        String path = target.split("\\?", 2)[0];
        // Keeps the text after the last slash, giving "data.csv" in the example. A path with no
        // slash has lastIndexOf -1, so the whole path is returned, and a path ending in "/" gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static class Builder {
        private String host;
        private String method;
        private String target;
        private File bodyFile;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder target(String target) {
            this.target = target;
            return this;
        }

        public Builder bodyFile(File f) {
            bodyFile = f;
            return this;
        }

        /**
         * Adds a header that is sent but not signed.
         */
        public Builder header(String name, String value) {
            // Putting a name again replaces its value but keeps the name's first position in the
            // order.
            headers.put(name, value);
            return this;
        }

        public OCIRequest build() {
            return new OCIRequest(this);
        }
    }
}
