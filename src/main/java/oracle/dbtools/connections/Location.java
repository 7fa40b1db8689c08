/*
 * Points a connection store at one properties file and reads it as UTF-8. StorageManager.Builder
 * calls load once to get the raw keys, which it then splits into storages and connections.
 */
package oracle.dbtools.connections;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Where a connection store is kept: one properties file.
 */
public class Location {
    private final Path path;

    private Location(Path path) {
        this.path = path;
    }

    public static Location createFileLocation(Path path) {
        return new Location(path);
    }

    public boolean exists() {
        return Files.exists(path);
    }

    /**
     * @return the stored properties; none when the file does not exist
     */
    Properties load() throws StorageException {
        Properties stored = new Properties();
        // A missing file is not an error: the store is then empty, so build yields no storages.
        if (exists()) {
            try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                stored.load(in);
            } catch (IOException | IllegalArgumentException e) {
                throw new StorageException(Messages.format("STORE_UNREADABLE", path, e.getLocalizedMessage()), e);
            }
        }
        return stored;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
