/*
 * Runs whole commands through a Session and checks what the runner prints. It covers GET loading
 * and listing the buffer, slash running it, SQL refused without a connection, SHOW and HELP
 * lookup, error text for bad input, and the SET SQLFORMAT default. TestCommand adds a BOOM command
 * that always throws and a SHOW alias that needs a database; both go into the shared registry when
 * the class is first initialised.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runner's jobs and rules, on the registry as the start builds it.
 */
class ScriptRunnerTest {
    /** Answers SHOW NEEDSDB only with a connection; BOOM fails. */
    static class TestCommand extends CommandListener implements IShowCommand {
        static {
            // Runs once, when TestCommand is first initialised, which is why tests call new
            // TestCommand() before using BOOM or needsdb; later instances register nothing more.
            CommandRegistry.getInstance().register(new TestCommand(), "BOOM");
        }

        @Override
        public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
            // Every run of BOOM fails; the runner is expected to print the message and carry on
            // with the next command.
            throw new IllegalArgumentException("boom failed");
        }

        @Override
        public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        }

        @Override
        public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        }

        @Override
        public String[] getShowAliases() {
            // SHOW NEEDSDB reaches handleShow through this alias.
            return new String[] { "needsdb" };
        }

        @Override
        public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
            ctx.write("db shown\n");
            return true;
        }

        @Override
        public boolean needsDatabase() {
            // Makes the runner answer Not connected, instead of calling handleShow, when no
            // connection is open.
            return true;
        }

        @Override
        public boolean inShowAll() {
            // Keeps db shown out of SHOW ALL.
            return false;
        }
    }

    @Test
    void getListsLoadsAndSlashRuns(@TempDir Path dir) throws Exception {
        // The file ends with both a semicolon and a slash line; GET lists the three statement
        // lines, keeps the semicolon and drops the slash line.
        Files.writeString(dir.resolve("q.sql"), "select id, name\nfrom t\nwhere id > 1;\n/\n");
        try (Session s = new Session().connect("hr/hr@runnerget")) {
            s.ctx.putProperty("script.runner.cd_command", dir.toString());
            s.run("create table t (id number, name varchar2(9));\ninsert into t values (2, 'two');");
            assertEquals("  1  select id, name\n  2  from t\n  3* where id > 1;\n", s.run("get q"));
            // Only the row with id 2 passes id > 1.
            assertTrue(s.run("/").matches("(?s).*\n +2 two +\n"), s.output());
            assertEquals("", s.run("get q.sql nolist"));
            // The missing file is reported with its full path inside the cd directory, with .sql
            // added.
            assertEquals("SP2-0160: Unable to open \"" + dir.resolve("none.sql") + "\"\n", s.run("get none"));
            assertEquals("SP2-0161: Invalid option: use LIST or NOLIST\n", s.run("get q maybe"));
            assertEquals("  1* select 42 answer from dual;\n", s.run("get file onpath list"));
            assertTrue(s.run("/").contains("42"), s.output());
            // q.sql resolves against the cd directory set above.
            assertEquals(dir.resolve("q.sql"), FileUtils.getFileOnSQLPATH(s.ctx, "q.sql", false));
        }
    }

    @Test
    void sqlNeedsAConnectionAndReportsErrors() {
        try (Session s = new Session()) {
            assertEquals("SP2-0103: Nothing in SQL buffer to run.\n", s.run("/"));
            // SQL without a connection is refused before it is executed.
            assertEquals("SP2-0640: Not connected\n", s.run("select 1 from dual;"));
            s.connect("hr/hr@runnersql");
            assertTrue(s.run("select * from nosuchtable;").contains("NOSUCHTABLE"), s.output());
            // After the statement, even a failing one, TIMINGELAPSED holds hh:mm:ss.fff.
            assertTrue(s.ctx.getProperty("TIMINGELAPSED").toString().matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d"));
            // The create prints 0 rows affected. first; cutting those 17 characters leaves the
            // insert's message.
            assertEquals("1 row affected.\n", s.run("create table u (x number);\ninsert into u values (1);").substring(
                    "0 rows affected.\n".length()));
            s.run("set sqlformat default\ninsert into u values (10);");
            // In the default format the column is right-aligned to the width of its widest value,
            // 10.
            assertEquals("  X \n--- \n  1 \n 10 \n", s.run("select x from u;"));
        }
    }

    @Test
    void showFindsItsAliasAndShowAllItsMembers() {
        try (Session s = new Session().console("")) {
            assertTrue(s.run("SHOW Version").startsWith("SQLcl: Release "), s.output());
            assertEquals("SP2-0158: unknown SHOW option \"nothing\"\n", s.run("show nothing"));
            // Forces TestCommand's static registration.
            new TestCommand();
            assertEquals("SP2-0640: Not connected\n", s.run("show needsdb"));
            String all = s.run("show all");
            assertTrue(all.contains("CODESCAN") && all.contains("SQLcl: Release"), all);
            assertFalse(all.contains("db shown") || all.contains("Drivers"), all);
            // Two pieces means the message appears exactly once and is not at the very end of the
            // output.
            assertEquals(2, all.split("Cloud Storage is not set").length, all);
            s.connect("hr/hr@runnershow");
            // With a connection open, the alias now reaches handleShow.
            assertEquals("db shown\n", s.run("show needsdb"));
            assertTrue(s.run("show extensions").contains("testext                 1.2          an extension of the tests"));
        }
    }

    @Test
    void helpUnknownCommandsAndFailingListeners() {
        try (Session s = new Session()) {
            // The topic list comes out in alphabetical order.
            assertEquals("HELP topic, where topic is one of:\n  CLOUDSTORAGE\n  CODESCAN\n  CONNECTIONS\n  CS\n  GET\n"
                    + "  MKSTORE\n  OCI\n  ORAPKI\n  SODA\n", s.run("help"));
            assertTrue(s.run("help get").startsWith("GET\n  Loads a script file"), s.output());
            assertEquals("No help for \"nothing\"\n", s.run("help nothing"));
            // drivers followed by an argument is reported as unknown; the message quotes the first
            // ten characters, drivers fo.
            assertEquals("SP2-0734: unknown command beginning \"drivers fo...\" - rest of line ignored.\n",
                    s.run("drivers four"));
            new TestCommand();
            // A throwing listener does not stop the script. The 26 characters compared are boom
            // failed and its newline (12) plus the 14 characters of the version banner.
            assertEquals("boom failed\nSQLcl: Release", s.run("boom\nversion").substring(0, 26));
        }
    }

    @Test
    void setSqlformatAloneRestoresTheDefault() {
        try (Session s = new Session()) {
            // The format name is stored lower-cased, and the trailing -x does not change it.
            s.run("set sqlformat CSV -x");
            assertEquals("csv", s.ctx.getProperty("sql.format"));
            s.run("set sqlformat");
            assertEquals("ansiconsole", s.ctx.getProperty("sql.format"));
            // sql.format.full holds the words of the effective command as an array.
            assertEquals("set sqlformat ansiconsole", String.join(" ", (String[]) s.ctx.getProperty("sql.format.full")));
        }
    }
}
