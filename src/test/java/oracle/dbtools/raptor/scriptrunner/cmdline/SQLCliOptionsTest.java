/*
 * Runs SQLCliOptions.processOptions on argument arrays, copies the result into a new
 * ScriptRunnerContext with populateContextWithOptions, then checks the static getters and the
 * context's properties. SQLCliOptions keeps what it parsed in static fields, so reset empties its
 * option list and writes each field's starting value by reflection before every parse and after
 * every test. A getter therefore reports only the latest parse in a test, which is why each
 * assertion comes right after the parse it checks.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The command line rules of SQLCliOptions, whose state is static: each test parses from a fresh state.
 */
class SQLCliOptionsTest {
    /**
     * Resets first so that several parses in one test do not add up; populateContextWithOptions
     * comes after processOptions because it reads what that call stored.
     */
    private static ScriptRunnerContext parse(String... args) throws Exception {
        reset();
        SQLCliOptions.processOptions(args);
        return SQLCliOptions.populateContextWithOptions(new ScriptRunnerContext());
    }

    /**
     * Clears again after each test, so that later code such as a Session, whose constructor calls
     * populateContextWithOptions, does not pick up the options parsed here.
     */
    @AfterEach
    void clear() throws Exception {
        reset();
    }

    private static void reset() throws Exception {
        SQLCliOptions.options.clear();
        // The names must match the declared static fields, or getDeclaredField throws
        // NoSuchFieldException; asRole starts as an empty string, not null, and variables gets a
        // new list on each reset so no list is shared between parses.
        Object[][] fields = { { "finishedOptions", false }, { "connectString", null }, { "filename", null },
                { "badOption", null }, { "s_compatability", null }, { "asRole", "" }, { "assysbackup", false },
                { "variables", new ArrayList<String>() }, { "edition", null } };
        for (Object[] f : fields) {
            Field field = SQLCliOptions.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            // A null target is what Field.set takes for a static field; setAccessible is needed
            // because the fields are not public.
            field.set(null, f[1]);
        }
    }

    @Test
    void unknownOptionsAreBad() throws Exception {
        // -S is accepted, and only the unknown -nosuch becomes the bad option.
        parse("-S", "-nosuch");
        assertEquals("Unknown option: -nosuch", SQLCliOptions.getBadOption());
        // A second plain word after the connect string is refused unless it starts with @.
        parse("hr/hr@db", "notascript.sql");
        assertEquals("Unknown argument notascript.sql: a script to run starts with @", SQLCliOptions.getBadOption());
        // Two slashes in the user and password part make the connect string invalid; only the
        // start of the message is pinned.
        parse("hr/a/b@db");
        assertTrue(SQLCliOptions.getBadOption().startsWith("Invalid connect string hr/a/b@db"));
    }

    @Test
    void restrictLevels() throws Exception {
        // -R takes its level from the next argument, and the word after that is still read as the
        // connect string.
        assertEquals(RunnerRestrictedLevel.Level.R3, parse("-R", "3", "hr/hr@db").getRestrictedLevel());
        assertEquals("hr/hr@db", SQLCliOptions.getConnectString());
        assertEquals(RunnerRestrictedLevel.Level.R4, parse("-restrict", "4").getRestrictedLevel());
        // Level 5 sets no restriction at all and marks the options bad.
        assertEquals(RunnerRestrictedLevel.Level.NONE, parse("-R", "5").getRestrictedLevel());
        assertTrue(SQLCliOptions.isBadOption());
        parse("-R", "high");
        assertEquals("The restrict level must be a number: -R high", SQLCliOptions.getBadOption());
    }

    @Test
    void logonAsRoleAndScriptWithArguments() throws Exception {
        // The two words as SYSBACKUP after the connect string give the role; @run becomes run.sql,
        // and the words after it are the script's arguments.
        ScriptRunnerContext ctx = parse("-s", "sys/pw@db", "as", "SYSBACKUP", "@run", "one", "two");
        assertEquals("sys/pw@db", SQLCliOptions.getConnectString());
        assertEquals("SYSBACKUP", SQLCliOptions.getAsRole());
        assertTrue(SQLCliOptions.isAsSysBackup());
        assertEquals("run.sql", SQLCliOptions.getFileName());
        assertEquals(Arrays.asList("one", "two"), SQLCliOptions.getFileArguments());
        assertEquals(Boolean.TRUE, ctx.getProperty("script.runner.sqlplus.silent"));
        assertFalse(SQLCliOptions.isBadOption());
        // Once a script name is read, every later word, dashes included, is a script argument, so
        // -s is not taken as an option and the silent property stays unset.
        assertNull(parse("hr/hr@db", "@run", "-s", "-R", "3").getProperty("script.runner.sqlplus.silent"));
        assertEquals("hr/hr@db", SQLCliOptions.getConnectString());
        assertEquals(Arrays.asList("-s", "-R", "3"), SQLCliOptions.getFileArguments());
        assertEquals(Boolean.TRUE, ctx.getProperty("NLS_LANG")); // surefire sets NLS_LANG
    }

    @Test
    void editionForms() throws Exception {
        // The edition may be given as three words, edition = e1, and the script after it is still
        // found.
        parse("hr/hr@db", "edition", "=", "e1", "@run");
        assertEquals("e1", SQLCliOptions.getEdition());
        assertEquals("run.sql", SQLCliOptions.getFileName());
        parse("hr/hr@db", "edition", "@run");
        assertEquals("run.sql", SQLCliOptions.getFileName());
        parse("hr/hr@db", "edition");
        // With nothing after the equals sign the edition is the empty string and no error is
        // recorded; isBadOption reflects only this last parse.
        parse("hr/hr@db", "edition=");
        assertEquals("", SQLCliOptions.getEdition());
        assertFalse(SQLCliOptions.isBadOption());
    }

    @Test
    void compatibilityVersions() throws Exception {
        ScriptRunnerContext ctx = parse("-c", "19.3");
        // A major.minor version is stored unchanged in the sqlpluscompat property.
        assertEquals("19.3", ctx.getProperty("script.runner.set_sqlpluscompat"));
        assertEquals("7.3.4", parse("-compatibility", "7.3.4").getProperty("script.runner.set_sqlpluscompat"));
        // 7.3.3 is one step below 7.3.4, the lowest version accepted, so nothing is stored and the
        // options are marked bad.
        assertNull(parse("-c", "7.3.3").getProperty("script.runner.set_sqlpluscompat"));
        assertEquals("Invalid compatibility version: give 7.3.4 or a later version", SQLCliOptions.getBadOption());
        // A star in place of the minor number is kept as given.
        assertEquals("19.*", parse("-c", "19.*").getProperty("script.runner.set_sqlpluscompat"));
        parse("-c", "19");
        assertEquals("The compatibility version needs a major and a minor number, such as 19.3",
                SQLCliOptions.getBadOption());
        parse("-c", "latest");
        assertEquals("Invalid compatibility option: -c latest", SQLCliOptions.getBadOption());
    }
}
