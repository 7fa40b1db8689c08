package oracle.dbtools.db;

import oracle.dbtools.raptor.utils.DatabaseFeatureRegistry;

/**
 * The connection layer of a program: its connection store bridge, lock manager, connection resolver and feature
 * registry. The program installs one; its parts are then reached through the static getters.
 */
public abstract class ConnectionSupport {
    private static ConnectionSupport installed;
    private static LockManager lockManager;
    private static ConnectionResolverImplementation resolver;
    private static DatabaseFeatureRegistry featureRegistry;

    public abstract ConnectionStoreBridge getConnectionStoreBridge();

    protected abstract LockManager lockManager();

    protected abstract ConnectionResolverImplementation connectionResolver();

    protected abstract DatabaseFeatureRegistry featureRegistry();

    public final void install() {
        installImpl();
    }

    /**
     * Keeps this support and its parts where the program reaches them.
     */
    protected void installImpl() throws IllegalStateException {
        lockManager = lockManager();
        resolver = connectionResolver();
        featureRegistry = featureRegistry();
        installed = this;
    }

    /**
     * @return the installed support, or null
     */
    public static ConnectionSupport getInstalled() {
        return installed;
    }

    public static LockManager getLockManager() {
        return lockManager;
    }

    public static ConnectionResolverImplementation getResolver() {
        return resolver;
    }

    public static DatabaseFeatureRegistry getFeatureRegistry() {
        return featureRegistry;
    }
}
