package oracle.dbtools.raptor.utils;

/**
 * The database features known to the program; DEFAULT_REGISTRY knows none beyond the defaults.
 */
public interface DatabaseFeatureRegistry {
    DatabaseFeatureRegistry DEFAULT_REGISTRY = new DatabaseFeatureRegistry() {
    };
}
