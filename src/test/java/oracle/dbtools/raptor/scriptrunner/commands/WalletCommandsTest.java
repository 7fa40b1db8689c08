/*
 * Starts the program in a child JVM with -S and pipes in MKSTORE and ORAPKI commands followed by
 * VERSION. The release line that VERSION prints, with the exit code 0, shows the program went on
 * after each tool returned.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.Test;

/**
 * MKSTORE and ORAPKI, run as bin/sql runs them: the tools' System.exit must not end the program.
 */
class WalletCommandsTest {
    @Test
    void aloneTheyShowTheToolsUsage() throws Exception {
        // Without arguments each tool prints its usage.
        String[] run = Session.start("mkstore\norapki\nversion\n", "-S");
        assertEquals("0", run[0]);
        assertTrue(run[1].contains("Usage: mkstore ") && run[1].contains("Usage: orapki "), run[1]);
        assertTrue(run[1].contains("SQLcl: Release "), run[1]);
    }

    @Test
    void withArgumentsTheToolsAnswerAndTheProgramGoesOn() throws Exception {
        // With arguments each tool echoes the words it was asked to run with.
        String[] run = Session.start("mkstore -wrl /tmp/wallet -list\norapki wallet display -wallet /tmp/w\nversion\n",
                "-S");
        assertEquals("0", run[0]);
        assertTrue(run[1].contains("mkstore: asked to run with: -wrl /tmp/wallet -list\n"), run[1]);
        assertTrue(run[1].contains("orapki: asked to run with: wallet display -wallet /tmp/w\n"), run[1]);
        assertTrue(run[1].contains("SQLcl: Release "), run[1]);
    }
}
