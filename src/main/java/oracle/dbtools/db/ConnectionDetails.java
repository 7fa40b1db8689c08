package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database URL with its user and password, and the connection opened to it.
 */
public class ConnectionDetails {
    private static final Pattern TYPE = Pattern.compile("^(jdbc:oracle:\\w+:|jdbc:\\w+:|\\w+:)");

    private final String url;
    private final String user;
    private final String password;
    private Connection conn;

    public ConnectionDetails(String url) {
        this(url, null, null);
    }

    public ConnectionDetails(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * The same URL, user and password, without the connection.
     */
    public ConnectionDetails(ConnectionDetails other) {
        this(other.url, other.user, other.password);
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the URL's driver prefix, such as jdbc:oracle:thin:
     */
    public String getType() {
        Matcher m = TYPE.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /**
     * @param create open the connection when it is not open yet
     * @return the connection, or null when it is not open and create is false
     * @throws IllegalStateException with the SQLException's message when it does not open
     */
    public synchronized Connection getConn(boolean create) {
        if (conn == null && create) {
            Properties info = new Properties();
            if (user != null) {
                info.setProperty("user", user);
            }
            if (password != null) {
                info.setProperty("password", password);
            }
            try {
                conn = DriverManager.getConnection(url, info);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return conn;
    }
}
