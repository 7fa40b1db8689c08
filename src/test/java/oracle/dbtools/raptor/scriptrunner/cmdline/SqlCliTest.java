/*
 * Starts the command line program's main class in a child JVM through Session.start, writes the
 * given text to its standard input and checks the exit code and the output, with standard error
 * merged into standard output. One test instead calls the message handler in this JVM inside a
 * Session, and the last launches SQLCliOptions' own main.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliMessageHandler;
import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliPromptedAcceptProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the start, run as bin/sql runs them.
 */
class SqlCliTest {
    @Test
    void runsPipedSqlAndCommands() throws Exception {
        // After connecting with -S, the piped lines run in order: SQL statements, then SHOW and
        // SET commands whose output shows the code scan setting before and after it is turned off.
        String[] run = Session.start("create table t (id number, name varchar2(20));\n"
                + "insert into t values (1, 'a');\nselect * from t;\nshow codescan\nset codescan sqlinjection off\n"
                + "show codescan\nversion\nshow drivers\n", "-S", "hr/hr@localhost:1521/startpipe");
        String out = run[1];
        assertEquals("0", run[0]);
        // (?s) lets the dots cross newlines, so the pattern finds the row line holding 1 and a
        // anywhere in the output.
        assertTrue(out.matches("(?s).*\n +1 a +\n.*"), out);
        assertTrue(out.contains("sqlinjection on") && out.contains("sqlinjection off"), out);
        assertTrue(out.contains("SQLcl: Release "), out);
        assertTrue(out.contains("oracle.jdbc.OracleDriver"), out);
    }

    @Test
    void runsAtFileWithPlsqlAndSlash(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("setup.sql");
        Files.writeString(script, "create table t (id number);\nbegin\n  insert into t values (7);\nend;\n/\n"
                + "select id from t\n/\n");
        // Standard input is empty; the script is named by its path with @ in front, and its slash
        // lines run the PL/SQL block and the query.
        String[] run = Session.start("", "-S", "hr/hr@startfile", "@" + script);
        assertTrue(run[1].contains("PL/SQL procedure successfully completed."), run[1]);
        assertTrue(run[1].matches("(?s).*\n +7 +\n.*"), run[1]);
    }

    @Test
    void helpAndVersionOptionsExitAtOnce() throws Exception {
        // -help exits before reading input, so the piped version command never runs and the output
        // starts with the usage text.
        String[] help = Session.start("version\n", "-help");
        assertEquals("0", help[0]);
        assertTrue(help[1].startsWith("Usage: sql [options]"), help[1]);
        String[] version = Session.start("", "-version");
        assertEquals("0", version[0]);
        // The version output must be that one line and nothing more.
        assertTrue(version[1].matches("SQLcl: Release \\S+ Production Build: \\S+\n"), version[1]);
    }

    @Test
    void confirmWithoutAnAnswerIsNo() {
        try (Session s = new Session()) {
            s.ctx.setPromptedFieldProvider(new SQLCliPromptedAcceptProvider()); // no console: answers null
            // confirm treats the missing answer as no, and confirmOrCancel returns 0 for it.
            assertFalse(new SQLCliMessageHandler().confirm(null, "Drop it?", "Dropping", null, null));
            assertEquals(0, new SQLCliMessageHandler().confirmOrCancel(null, "Drop it?", "Dropping", null));
        }
    }

    @Test
    void badOptionIsReported() throws Exception {
        // Only the message for -y is printed, and the exit code is 1.
        String[] run = Session.start("", "-x", "-y");
        assertEquals("1", run[0]);
        assertEquals("Unknown option: -y\n", run[1]);
    }

    @Test
    void optionsMainPrintsWhatItParsed() throws Exception {
        // Given no arguments, SQLCliOptions' main parses arguments of its own and prints repo@orcl
        // as the connect string and file.sql with the arguments one, two and three.
        String[] run = Session.launch(SQLCliOptions.class, "");
        assertEquals("0", run[0]);
        assertTrue(run[1].contains("ConnectString:repo@orcl\n") && run[1].contains("Filename:file.sql\n"
                + "Filename args:\none\ntwo\nthree\n"), run[1]);
    }
}
