/*
 * Stand-in for Oracle's JDBC driver and database (which can't be had here). A jdbc:oracle:thin:@<identifier> URL
 * opens an H2 in-memory database in Oracle mode named after the identifier; it lives as long as the program. A user
 * and password may also stand in the URL, as in jdbc:oracle:thin:hr/hr@localhost:1521/xe. The
 * first user that connects creates it and owns it; another password is refused. DBMS_TRANSACTION.LOCAL_TRANSACTION_ID
 * answers as Oracle's does, and an anonymous block BEGIN ... END; runs the statements it holds.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern LOCAL_TRANSACTION_ID = Pattern.compile("(?i)dbms_transaction\\.local_transaction_id(?!\\s*\\()");
    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s(.*?)\\bend\\s*;?\\s*");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        int at = url.indexOf('@');
        String identifier = url.substring(at + 1);
        String[] credentials = url.substring(PREFIX.length(), Math.max(at, PREFIX.length())).split("/", 2);
        if (credentials.length == 2 && info.getProperty("user") == null) {
            Properties given = info;
            info = new Properties();
            info.putAll(given);
            info.setProperty("user", credentials[0]);
            info.setProperty("password", credentials[1]);
        }
        String name = identifier.replaceAll("[^A-Za-z0-9]", "_");
        Connection conn = new org.h2.Driver().connect("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS DBMS_TRANSACTION");
            stmt.execute("CREATE ALIAS IF NOT EXISTS DBMS_TRANSACTION.LOCAL_TRANSACTION_ID FOR \""
                    + OracleDriver.class.getName() + ".localTransactionId\"");
        } catch (SQLException e) {
            // a user that may not create them: the owner made them
        }
        return (Connection) wrap(conn, OracleConnection.class);
    }

    /**
     * DBMS_TRANSACTION.LOCAL_TRANSACTION_ID: the session's id while it holds uncommitted changes, else null.
     */
    public static String localTransactionId(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(
                "select session_id, contains_uncommitted from information_schema.sessions where session_id = session_id()")) {
            return rs.next() && rs.getBoolean(2) ? rs.getString(1) + ".0.0" : null;
        }
    }

    // Oracle SQL as H2 runs it
    static String toH2(String sql) {
        sql = LOCAL_TRANSACTION_ID.matcher(sql).replaceAll("$0()");
        Matcher block = BLOCK.matcher(sql);
        if (block.matches()) {
            String body = Arrays.stream(block.group(1).split(";")).map(String::trim)
                    .filter(s -> !s.isEmpty() && !s.equalsIgnoreCase("null")).collect(Collectors.joining(";\n"));
            sql = body.isEmpty() ? "CALL NULL" : body;
        }
        return sql;
    }

    // the connection and its statements, with the SQL they are given rewritten
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = toH2((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return result instanceof Statement ? wrap(result, method.getReturnType()) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
