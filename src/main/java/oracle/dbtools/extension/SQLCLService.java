package oracle.dbtools.extension;

/**
 * An extension of SQLcl, found through java.util.ServiceLoader.
 */
public interface SQLCLService {
    String getExtensionName();

    String getExtensionVersion();

    String getExtensionDescription();
}
