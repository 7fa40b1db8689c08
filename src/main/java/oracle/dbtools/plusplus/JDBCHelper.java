package oracle.dbtools.plusplus;

import java.io.File;

/**
 * What the Oracle home offers the JDBC layer.
 */
public class JDBCHelper {
    private JDBCHelper() {
    }

    /**
     * @return true when $ORACLE_HOME/jdbc/lib holds an ojdbc jar
     */
    public static boolean doesOHJDBCExist() {
        String home = System.getenv("ORACLE_HOME");
        if (home == null) {
            return false;
        }
        String[] jars = new File(home, "jdbc" + File.separator + "lib").list((dir, name) -> name.startsWith("ojdbc")
                && name.endsWith(".jar"));
        return jars != null && jars.length > 0;
    }
}
