/*
 * Runs SODA commands in a Session in this JVM and compares their exact output. Tests that store
 * documents connect first with Session.connect, while those that only check help or argument
 * errors run without a connection.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.Test;

/**
 * SODA through the registry as the start builds it, on the Oracle Database stand-in.
 */
class SODACmdTest {
    @Test
    void sodaAndSodaHelpShowTheHelpWithUnderlinedHeadings() {
        try (Session s = new Session()) {
            String help = s.run("soda");
            // ESC [1;4m turns on bold and underline for a heading, and ESC [m resets it.
            assertTrue(help.startsWith("\u001b[1;4mSODA") && help.contains("\n\u001b[1;4mUsage\u001b[m\n"), help);
            assertTrue(help.contains("soda insert <collection> <json>"), help);
            // SODA alone, SODA HELP and HELP SODA all print the same text.
            assertEquals(help, s.run("soda help"));
            assertEquals(help, s.run("help soda"));
        }
    }

    @Test
    void sodaKeepsDocumentsInCollections() {
        try (Session s = new Session().connect("hr/hr@sodajob")) {
            assertEquals("Collection emp created.\n", s.run("soda create emp"));
            // A plain table is made so the next check shows that SODA LIST names only collections.
            s.run("create table plain (id number)");
            assertEquals("emp\n", s.run("soda list"));
            // The command word is matched without regard to case, and keys are numbered 1 and 2 in
            // the order of insertion.
            assertEquals("Document inserted with key 1.\nDocument inserted with key 2.\n",
                    s.run("soda insert emp {\"name\": \"Alice\"}\nSODA INSERT emp {\"name\":\"Bob\"}"));
            // Without a key, GET prints all documents as a table with padded ID and JSON_DOCUMENT
            // columns; each document keeps the spacing it was inserted with.
            assertEquals("ID  JSON_DOCUMENT      \n--- ------------------ \n1   {\"name\": \"Alice\"}  \n"
                    + "2   {\"name\":\"Bob\"}     \n", s.run("soda get emp"));
            // With a key, only that document's JSON is printed.
            assertEquals("{\"name\":\"Bob\"}\n", s.run("soda get emp 2"));
            assertEquals("2 documents\n", s.run("soda count emp"));
            assertEquals("Collection emp dropped.\n", s.run("soda drop emp"));
            // With no collections left, SODA LIST prints nothing.
            assertEquals("", s.run("soda list"));
        }
    }

    @Test
    void sodaWithoutAConnectionSaysSo() {
        try (Session s = new Session()) {
            // Listing needs a connection; without one the SP2-0640 message is printed.
            assertEquals("SP2-0640: Not connected\n", s.run("soda list"));
        }
    }

    @Test
    void badSubCommandsAreNamed() {
        try (Session s = new Session()) {
            // An unknown subcommand is named in the message, and insert with a collection but no
            // document is reported as too short.
            assertEquals("Unknown SODA command \"frob\": SODA HELP lists them.\n", s.run("soda frob emp"));
            assertEquals("SODA insert needs more arguments: SODA HELP shows them.\n", s.run("soda insert emp"));
        }
    }

    @Test
    void missingCollectionsAndKeysAreReported() {
        try (Session s = new Session().connect("hr/hr@sodaerrors")) {
            s.run("soda create emp\nsoda insert emp {}");
            assertEquals("Collection emp exists already.\n", s.run("soda create emp"));
            // Collection names are case-sensitive: EMP is not the emp created above.
            assertEquals("Collection EMP does not exist.\n", s.run("soda count EMP"));
            assertEquals("Collection dept does not exist.\n", s.run("soda insert dept {}"));
            assertEquals("No document with key 7 in collection emp.\n", s.run("soda get emp 7"));
        }
    }
}
