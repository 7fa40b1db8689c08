package oracle.dbtools.plusplus;

/**
 * The SQL buffer: the lines of the last SQL or PL/SQL statement.
 */
public interface IBuffer {
    void clear();

    void add(String line);

    /** Replaces the lines with those of text. */
    void resetBuffer(String text);

    /** @return the lines as one text */
    String getBuffer();

    /**
     * Loads a file into the buffer (a closing / line is left out).
     * @param suffix added to a path that names no file and has no extension
     */
    FileSystem.Results get(String path, boolean list, String suffix);

    /** @return the lines numbered, the current (last) one marked */
    String list();

    /** @return the lines numbered, the current (last) one marked when markCurrent is set */
    String list(boolean markCurrent);
}
