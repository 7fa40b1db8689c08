/*
 * Writes a highlights JSON file, selects values with SET SQLFORMAT ANSICONSOLE using it, and
 * checks which part of each value is wrapped in ANSI colour codes. A second test checks the
 * message printed when that file is malformed or missing.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnsiColorListPrinterTest {
    /**
     * The start of an ANSI escape sequence; 31 to 37 after it select red, green, yellow, blue,
     * magenta, cyan and white, and a bare m resets.
     */
    private static final String ESC = "\u001B[";

    @Test
    void highlightsColourTheValuesTheyMatch(@TempDir Path dir) throws Exception {
        // Each rule has a type, a test text and a colour; the ($ and . tests hold regex
        // metacharacters, to show that only the regex type reads its test as a pattern.
        Files.writeString(dir.resolve("hl.json"), "{\"highlights\":["
                + "{\"type\":\"regex\",\"test\":\"^b.*\",\"color\":\"RED\"},"
                + "{\"type\":\"exact\",\"test\":\"ab\",\"color\":\"GREEN\"},"
                + "{\"type\":\"startWith\",\"test\":\"st\",\"color\":\"BLUE\"},"
                + "{\"type\":\"endsWith\",\"test\":\"nd\",\"color\":\"CYAN\"},"
                + "{\"type\":\"contains\",\"test\":\"mid\",\"color\":\"YELLOW\"},"
                + "{\"type\":\"startWith\",\"test\":\"($\",\"color\":\"MAGENTA\"},"
                + "{\"type\":\"contains\",\"test\":\".\",\"color\":\"WHITE\"}]}");
        try (Session s = new Session().connect("hr/hr@ansi")) {
            // The -config file name resolves against this directory.
            s.ctx.putProperty("script.runner.cd_command", dir.toString());
            s.run("create table t (name varchar2(9));\ninsert into t values ('ab');\ninsert into t values ('bx');\n"
                    + "insert into t values ('stop');\ninsert into t values ('wend');\n"
                    + "insert into t values ('amidst');\ninsert into t values ('plain');\n"
                    + "insert into t values ('($1)');\ninsert into t values ('x.y');\n"
                    + "set sqlformat ansiconsole -config=hl.json");
            String out = s.run("select name from t;");
            // An exact match colours the whole value; the padding follows the reset, and ab plus 6
            // spaces is as wide as plain plus 3, so the escape codes do not count toward the
            // column width.
            assertTrue(out.contains(ESC + "32mab" + ESC + "m      \n"), out);
            // The regex ^b.* matches all of bx, so all of it is red.
            assertTrue(out.contains(ESC + "31mbx" + ESC + "m      \n"), out);
            // startWith colours only the matched st, not the rest of the value.
            assertTrue(out.contains(ESC + "34mst" + ESC + "mop    \n"), out);
            // endsWith colours only the final nd of wend.
            assertTrue(out.contains("we" + ESC + "36mnd" + ESC + "m    \n"), out);
            // contains colours mid inside amidst, leaving a before it and st after it plain.
            assertTrue(out.contains("a" + ESC + "33mmid" + ESC + "mst  \n"), out);
            assertTrue(out.contains("\nplain   \n"), out);
            // ($ is matched as plain text at the start of ($1).
            assertTrue(out.contains("\n" + ESC + "35m($" + ESC + "m1)    \n"), out);
            // The dot is matched literally, so only the . of x.y is white and no other value is
            // coloured white.
            assertTrue(out.contains("\nx" + ESC + "37m." + ESC + "my     \n"), out);
        }
    }

    @Test
    void aConfigThatCannotBeReadIsReported(@TempDir Path dir) throws Exception {
        // The rule has kind instead of type, so the file cannot be read as highlights.
        Files.writeString(dir.resolve("bad.json"), "{\"highlights\":[{\"kind\":\"regex\"}]}");
        try (Session s = new Session().connect("hr/hr@ansibad")) {
            s.ctx.putProperty("script.runner.cd_command", dir.toString());
            s.run("set sqlformat ansiconsole -config=bad.json");
            // The error appears when a query is formatted, not when the format is set.
            assertTrue(s.run("select 1 x from dual;").startsWith("Cannot read the highlights file bad.json: "));
            s.run("set sqlformat ansiconsole -config=none.json");
            // The first 44 characters are the 43 of the message up to its colon and space, then a
            // newline, so nothing follows the colon for a missing file.
            assertEquals("Cannot read the highlights file none.json: \n", s.run("select 1 x from dual;").substring(0, 44));
        }
    }
}
