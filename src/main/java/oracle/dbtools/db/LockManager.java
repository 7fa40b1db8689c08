package oracle.dbtools.db;

/**
 * Guards the use of connections from more than one thread; NOOP_LOCK_MANAGER does not (this program runs one
 * statement at a time).
 */
public interface LockManager {
    LockManager NOOP_LOCK_MANAGER = new LockManager() {
    };
}
