package oracle.dbtools.extension;

/** An extension on the test class path, for SHOW EXTENSIONS. */
public class TestExtension implements SQLCLService {
    @Override
    public String getExtensionName() {
        return "testext";
    }

    @Override
    public String getExtensionVersion() {
        return "1.2";
    }

    @Override
    public String getExtensionDescription() {
        return "an extension of the tests";
    }
}
