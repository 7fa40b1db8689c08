package oracle.dbtools.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import oracle.dbtools.connections.db.DatabaseProvider;
import oracle.dbtools.connections.db.DatabaseProviderStorageFactory;
import oracle.dbtools.connections.db.ora.OracleConnectionCreator;
import oracle.dbtools.connections.security.ReferenceWorker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the store: its file, its encrypted values and the creators that open its connections.
 */
class StorageManagerTest {
    private static final DatabaseProviderStorageFactory FACTORY = new DatabaseProviderStorageFactory();

    private static Storage<DatabaseProvider> storage(Path file, ReferenceWorker worker, String name) throws StorageException {
        return StorageManager.builder().location(Location.createFileLocation(file)).addEnvValue(ReferenceWorker.KEY, worker)
                .build().getStorage(name);
    }

    @Test
    void storeFileParsing(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("s.properties");
        Files.writeString(file, "jdbc.zed.url=jdbc:h2:mem:z\njdbc.my.hr.url=jdbc:oracle:thin:@x\n"
                + "jdbc.my.hr.RaptorConnectionType=Oracle\njdbc.alpha.user=a\njdbc.broken\n=nokey\n"
                + "ssh.tunnel.host=h\n");
        Storage<DatabaseProvider> jdbc = storage(file, ReferenceWorker.createNullWorker(), "jdbc");
        assertEquals(Arrays.asList("alpha", "my.hr", "zed"), jdbc.listConnections());
        DatabaseProvider hr = jdbc.getConnection("my.hr", FACTORY);
        assertEquals("Oracle", hr.getProperty("RaptorConnectionType"));
        assertEquals("jdbc:oracle:thin:@x", hr.getConnectionURL());
        assertEquals(Arrays.asList("tunnel"), storage(file, null, "ssh").listConnections());
        assertThrows(StorageException.class, () -> jdbc.getConnection("broken", FACTORY));
        assertEquals(0, storage(dir.resolve("none"), null, "jdbc").listConnections().size());
        assertThrows(StorageException.class, () -> storage(dir, null, "jdbc"));
    }

    @Test
    void encryptedValues(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("s.properties");
        // "tiger" sealed with the key k1
        Files.writeString(file, "jdbc.plain.password=p\njdbc.sealed.password="
                + "enc:is2unle1sshFZxvl9eTENmNfkYzfyQzjX+K0diA4MPzexVaTjhP4hh9SbqkK9YR3FA==\n");
        assertEquals("tiger", storage(file, ReferenceWorker.createDefaultWorker("k1"), "jdbc")
                .getConnection("sealed", FACTORY).getProperty("password"));
        StorageException bad = assertThrows(StorageException.class,
                () -> storage(file, ReferenceWorker.createDefaultWorker("k2"), "jdbc"));
        assertEquals("The key does not open an encrypted value of the store", bad.getMessage());
        Storage<DatabaseProvider> noKey = storage(file, ReferenceWorker.createNullWorker(), "jdbc");
        assertEquals("p", noKey.getConnection("plain", FACTORY).getProperty("password"));
        assertEquals("Connection sealed holds an encrypted value: set the key to open it",
                assertThrows(StorageException.class, () -> noKey.getConnection("sealed", FACTORY)).getMessage());
        Files.writeString(file, "jdbc.cut.password=enc:AAAA\n");
        assertThrows(StorageException.class, () -> storage(file, ReferenceWorker.createDefaultWorker("k1"), "jdbc"));
    }

    private static DatabaseProvider provider(String... properties) {
        Properties p = new Properties();
        for (int i = 0; i < properties.length; i += 2) {
            p.setProperty(properties[i], properties[i + 1]);
        }
        return new DatabaseProvider("c", p);
    }

    @Test
    void creatorSelection() throws Exception {
        DatabaseProvider.registerConnectionCreator("oraJDBC", OracleConnectionCreator.newInstance());
        assertEquals("jdbc:oracle:thin:@//db:1521/svc",
                provider("driver", "oraJDBC", "hostname", "db", "serviceName", "svc").getConnectionURL());
        assertEquals("jdbc:oracle:thin:@//db:1600/svc", provider("driver", "oraJDBC", "hostname", "db", "port", "1600",
                "serviceName", "svc").getConnectionURL());
        assertEquals("jdbc:oracle:thin:@u", provider("driver", "oraJDBC", "url", "jdbc:oracle:thin:@u",
                "hostname", "db").getConnectionURL());
        assertEquals("Connection c has no url",
                assertThrows(SQLException.class, () -> provider("driver", "oraJDBC").getConnectionURL()).getMessage());
        assertEquals("Connection c has no url",
                assertThrows(SQLException.class, () -> provider("hostname", "db").getConnectionURL()).getMessage());
        assertEquals("Unknown connection creator odbc of connection c",
                assertThrows(SQLException.class, () -> provider("driver", "odbc", "url", "x").getConnection()).getMessage());
        assertTrue(provider("url", "jdbc:oracle:thin:@creatordefault", "user", "u", "password", "p").getConnection()
                .isValid(1));
        assertTrue(provider("driver", "oraJDBC", "hostname", "creatorora", "serviceName", "s", "user", "u",
                "password", "p").getConnection().isValid(1));
    }
}
