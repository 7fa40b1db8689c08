package oracle.dbtools.plusplus;

/**
 * Results of the file operations of the SQL buffer.
 */
public class FileSystem {
    public enum Results {
        OK, FILE_NOT_FOUND, FILE_NOT_ACCESSIBLE
    }

    private FileSystem() {
    }
}
