package oracle.dbtools.plusplus.connections.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.TreeSet;

import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionResolverImplementation;
import oracle.dbtools.db.ConnectionSupport;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CONNECTIONS and the connection layer, on the registry and runner as the start builds them.
 */
class ConnectionStoreCommandTest {
    @TempDir
    static Path dir;
    static Path store;

    /** A store of four connections to the stand-in database connstore owned by hr/hr; secure's password needs key k1. */
    @BeforeAll
    static void writeStore() throws Exception {
        new SqlclConnectionSupport().install();
        store = dir.resolve("store.properties");
        String url = "jdbc:oracle:thin:@connstore";
        Files.writeString(store, "jdbc.hr.url=" + url + "\njdbc.hr.user=hr\njdbc.hr.password=hr\n"
                + "jdbc.hr.RaptorConnectionType=Oracle\njdbc.hr.driver=oraJDBC\n"
                + "jdbc.secure.url=" + url + "\njdbc.secure.user=hr\njdbc.secure.RaptorConnectionType=Oracle\n"
                + "jdbc.secure.password=enc:MX3xWAFvp9Hl9X+ptAX/BhK1tM1oW9pJvMjq7LOxDygeinP/nhun2QcHua0gdQ==\n"
                + "jdbc.badpw.url=" + url + "\njdbc.badpw.user=hr\njdbc.badpw.password=no\n"
                + "jdbc.badpw.RaptorConnectionType=Oracle\n"
                + "jdbc.mem.url=jdbc:h2:mem:connstoremem\njdbc.mem.RaptorConnectionType=Generic\n");
    }

    @AfterEach
    void unset() {
        try (Session s = new Session()) {
            s.run("conns key\nconns location");
        }
    }

    @Test
    void usageAndUnknownOption() {
        try (Session s = new Session()) {
            assertTrue(s.run("connections").startsWith("CONNECTIONS|CONNS <option>"), s.output());
            assertEquals("Unknown CONNECTIONS option: frob\n", s.run("conns frob x"));
        }
    }

    @Test
    void locationStatusAndList() {
        try (Session s = new Session()) {
            assertEquals("Connection store location not set\nKey: not set\n", s.run("connections status"));
            assertEquals("", s.run("connections location " + store));
            assertEquals("Connection store: " + store + " (3 connections)\nKey: not set\n", s.run("conns status"));
            assertTrue(s.run("conns list").matches("Connections:\n(\\w+\n){3}") && !s.output().contains("secure"),
                    s.output());
            assertEquals("Connections:\nmem\n", s.run("conns list Generic"));
            Path missing = dir.resolve("none.properties");
            assertEquals("The connection store file " + missing + " does not exist\n", s.run("conns location " + missing));
            assertEquals("Connection store: " + missing + " (0 connections)\n", s.run("conns status").split("(?<=\n)")[0]);
            assertEquals("Connection store location unset\nConnection store location not set\nKey: not set\n",
                    s.run("conns location\nconns status"));
        }
    }

    @Test
    void keyOpensEncryptedConnections() {
        try (Session s = new Session()) {
            s.run("conns location " + store);
            assertEquals("The key does not open the connection store\n", s.run("conns key wrong"));
            assertEquals("", s.run("conns key k1"));
            assertEquals("Connection store: " + store + " (4 connections)\nKey: set\n", s.run("conns status"));
            assertTrue(s.run("conns test secure").matches("connection succeeded in \\d+ms\n"), s.output());
            assertEquals("Connection store key unset\nConnection store: " + store + " (3 connections)\nKey: not set\n",
                    s.run("conns key\nconns status"));
        }
    }

    @Test
    void showAndTestStoredAndImplicitConnections() {
        try (Session s = new Session()) {
            s.run("conns location " + store);
            assertEquals("jdbc:oracle:thin:@connstore\n", s.run("conns show hr"));
            assertEquals("jdbc:oracle:thin:@elsewhere\n", s.run("conns show \"jdbc:oracle:thin:@elsewhere\""));
            assertTrue(s.run("conns test hr").matches("connection succeeded in \\d+ms\n"), s.output());
            assertTrue(s.run("conns test badpw").startsWith("connection failed: Wrong user name or password"),
                    s.output());
            assertTrue(s.run("conns test \"jdbc:oracle:thin:@connstoreimplicit\"").startsWith("connection succeeded"),
                    s.output());
            assertTrue(s.run("conns test \"jdbc:oracle:thin:@connstore\"").startsWith("Wrong user name or password"),
                    s.output());
        }
    }

    @Test
    void startRegistersItsConnectionAndResolverAnswers() throws Exception {
        try (Session s = new Session().connect("hr/hr@connstorecli")) {
            ConnectionResolverImplementation resolver = ConnectionSupport.getResolver();
            String implicit = "\"jdbc:oracle:thin:@connstorecli\"";
            assertEquals(implicit, resolver.getConnectionNameImpl(s.ctx.getCurrentConnection()));
            assertTrue(resolver.isOracleImpl(s.ctx.getCurrentConnection()));
            assertTrue(s.run("conns test " + implicit).startsWith("connection succeeded"), s.output());
            s.run("conns location " + store);
            assertEquals("[badpw, hr, mem]", new TreeSet<String>(Arrays.asList(
                    resolver.getConnNamesImpl())).toString());
            assertEquals("jdbc:oracle:thin:@connstore", resolver.getConnectionInfoImpl("hr").getProperty("url"));
            Connection hr = resolver.getConnectionImpl("hr", true);
            assertEquals("hr", resolver.getConnectionNameImpl(hr));
            assertEquals("Oracle", resolver.getConnectionTypeImpl(hr));
            assertTrue(resolver.isOracleImpl(hr) && !resolver.isTimesTenImpl(hr));
            assertEquals("Generic", resolver.getConnectionTypeImpl(resolver.getConnectionImpl("mem", true)));
        }
    }

    @Test
    void implicitConnectionNamesAndRemoval() {
        DatabaseConnectionStore store = DatabaseConnectionStore.getInstance();
        store.addConnection(new ConnectionDetails("jdbc:h2:mem:connstoreadded"));
        String name = "\"jdbc:h2:mem:connstoreadded\"";
        assertTrue(store.listConnections(true).contains(name) && !store.listConnections(false).contains(name));
        assertEquals("Generic", store.lookupConnection(name).getType());
        assertFalse(store.removeConnection("jdbc:h2:mem:connstoreadded"));
        assertTrue(store.removeConnection(name));
        assertFalse(store.removeConnection(name));
    }

    @Restricted(level = Restricted.Level.NONE) static class None { }
    @Restricted(level = Restricted.Level.R1) static class R1 { }
    @Restricted(level = Restricted.Level.R2) static class R2 { }
    @Restricted(level = Restricted.Level.R3) static class R3 { }

    @Test
    void restrictLevels() throws Exception {
        String[] run = Session.start("connections status\nshow encoding\n", "-S", "-R", "4");
        assertEquals("SP2-0738: Restricted command \"connections\" not available\n"
                + "SP2-0158: unknown SHOW option \"encoding\"\n", run[1]);
        run = Session.start("connections status\nshow encoding\n", "-S", "-R", "3");
        assertTrue(run[1].matches("Connection store location not set\nKey: not set\nencoding \"[^\"]+\"\n"), run[1]);
        // the levels each annotation is disabled at
        Class<?>[] annotated = { None.class, R1.class, R2.class, R3.class, ConnectionStoreCommand.class };
        String[] disabled = { "", "R1 R2 R3 R4", "R2 R3 R4", "R3 R4", "R4" };
        for (int i = 0; i < annotated.length; i++) {
            StringBuilder levels = new StringBuilder();
            for (RunnerRestrictedLevel.Level level : RunnerRestrictedLevel.Level.values()) {
                if (RunnerRestrictedLevel.isDisabled(level, annotated[i].getAnnotation(Restricted.class))) {
                    levels.append(levels.length() > 0 ? " " : "").append(level);
                }
            }
            assertEquals(disabled[i], levels.toString(), annotated[i].getName());
        }
    }
}
