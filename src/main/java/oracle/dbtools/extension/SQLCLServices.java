/*
 * Lists the SQLcl extensions that ServiceLoader finds through the thread's context class loader.
 */
package oracle.dbtools.extension;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * The extensions on the class path.
 */
public class SQLCLServices {
    private static final SQLCLServices INSTANCE = new SQLCLServices();

    private SQLCLServices() {
    }

    public static SQLCLServices getInstance() {
        return INSTANCE;
    }

    public Iterator<SQLCLService> getIterator() {
        // Each call builds a new ServiceLoader, so providers are found and instantiated again
        // rather than cached.
        return ServiceLoader.load(SQLCLService.class).iterator();
    }
}
