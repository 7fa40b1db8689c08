/*
 * Adapts the shared connection support to this client by supplying a no-op lock manager, the
 * default feature registry, and a named-connection resolver built over the DatabaseConnectionStore
 * singleton. Each value sits in its own nested holder class, so it is created on first use through
 * the JVM's class initialisation. installImpl adds the "oraJDBC" connection creator after the base
 * installation has run.
 */
package oracle.dbtools.plusplus.connections.db;

import oracle.dbtools.connections.db.DatabaseProvider;
import oracle.dbtools.connections.db.ora.OracleConnectionCreator;
import oracle.dbtools.db.ConnectionResolverImplementation;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.db.ConnectionSupport;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.utils.DatabaseFeatureRegistry;

public final class SqlclConnectionSupport extends ConnectionSupport
{
    private static final class LockManagerHolder
    {
        private static final LockManager LOCKER = LockManager.NOOP_LOCK_MANAGER;
    }

    private static final class FeatureRegistryHolder
    {
        private static final DatabaseFeatureRegistry FEATURE_REGISTRY = DatabaseFeatureRegistry.DEFAULT_REGISTRY;
    }

    private static final class ResolverHolder
    {
        /**
         * The resolver wraps the same store singleton that getConnectionStoreBridge returns, so
         * lookups and the bridge see one store.
         */
        private static final ConnectionResolverImplementation RESOLVER = new NamedConnectionResolver(DatabaseConnectionStore.getInstance());
    }

    public ConnectionStoreBridge getConnectionStoreBridge()
    {
        return DatabaseConnectionStore.getInstance();
    }

    protected LockManager lockManager()
    {
        return LockManagerHolder.LOCKER;
    }

    protected ConnectionResolverImplementation connectionResolver()
    {
        return ResolverHolder.RESOLVER;
    }

    protected DatabaseFeatureRegistry featureRegistry()
    {
        return FeatureRegistryHolder.FEATURE_REGISTRY;
    }

    @Override
    protected void installImpl() throws IllegalStateException
    {
        // The base installation runs first, and only then is the "oraJDBC" creator registered with
        // DatabaseProvider.
        super.installImpl();
        DatabaseProvider.registerConnectionCreator("oraJDBC", OracleConnectionCreator.newInstance());  
    }

}
