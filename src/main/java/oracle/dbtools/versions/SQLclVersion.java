package oracle.dbtools.versions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version and build of this program, as the build wrote them.
 */
public class SQLclVersion {
    private static final Properties VERSION = new Properties();

    static {
        try (InputStream in = SQLclVersion.class.getResourceAsStream("version.properties")) {
            VERSION.load(in);
        } catch (IOException | NullPointerException e) {
            // not built by Maven: no version known
        }
    }

    private SQLclVersion() {
    }

    public static String getSQLclVersion() {
        return VERSION.getProperty("version", "");
    }

    public static String getSQLclBuildVersion() {
        return VERSION.getProperty("build", "");
    }
}
