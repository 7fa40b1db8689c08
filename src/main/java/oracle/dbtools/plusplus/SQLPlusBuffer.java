/*
 * Keeps the SQL buffer as a list of lines. The buffer can be appended to, replaced from text,
 * loaded from a file, and printed numbered. The lines are joined with "\n" when the buffer is read
 * back, and list marks the last line as the current one.
 */
package oracle.dbtools.plusplus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SQL buffer of a script run.
 */
public class SQLPlusBuffer implements IBuffer {
    private final List<String> lines = new ArrayList<String>();

    /**
     * @return the buffer
     */
    public IBuffer getBufferSafe() {
        return this;
    }

    @Override
    public void clear() {
        lines.clear();
    }

    @Override
    public void add(String line) {
        lines.add(line);
    }

    @Override
    public void resetBuffer(String text) {
        lines.clear();
        // Splitting "" would give one empty line, so empty text leaves the buffer with no lines
        // instead.
        if (!text.isEmpty()) {
            // Accepts both "\n" and "\r\n" line ends. String.split drops trailing empty strings,
            // so trailing blank lines are lost.
            lines.addAll(Arrays.asList(text.split("\\r?\\n")));
        }
    }

    @Override
    public String getBuffer() {
        return String.join("\n", lines);
    }

    @Override
    public FileSystem.Results get(String path, boolean list, String suffix) {
        Path file = Paths.get(path);
        // The suffix is tried only when the path as given does not exist and its file name has no
        // dot. For example, "report" with suffix "sql" becomes "report.sql".
        if (!Files.exists(file) && suffix != null && !suffix.isEmpty() && !file.getFileName().toString().contains(".")) {
            file = Paths.get(path + "." + suffix);
        }
        if (!Files.isRegularFile(file)) {
            return FileSystem.Results.FILE_NOT_FOUND;
        }
        try {
            List<String> read = new ArrayList<String>(Files.readAllLines(file));
            // Strips trailing blank and "/" lines. For example, "select 1 from dual", "/" and ""
            // leave only the first line.
            while (!read.isEmpty() && (read.get(read.size() - 1).trim().isEmpty()
                    || read.get(read.size() - 1).trim().equals("/"))) {
                read.remove(read.size() - 1);
            }
            // The old lines are cleared only after the file was read, so a missing or unreadable
            // file leaves the buffer as it was.
            lines.clear();
            lines.addAll(read);
            return FileSystem.Results.OK;
        } catch (IOException e) {
            return FileSystem.Results.FILE_NOT_ACCESSIBLE;
        }
    }

    @Override
    public String list() {
        return list(true);
    }

    @Override
    public String list(boolean markCurrent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            boolean current = markCurrent && i == lines.size() - 1;
            // Numbers take three right-aligned places, then "*" or a space. For example, the last
            // of two lines prints as "  2* select".
            sb.append(String.format("%3d%s %s\n", i + 1, current ? "*" : " ", lines.get(i)));
        }
        return sb.toString();
    }
}
