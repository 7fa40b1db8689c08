package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A script run as the start makes it, in this JVM: its context, runner and what it writes.
 */
public class Session implements AutoCloseable {
    public final ScriptRunnerContext ctx = new ScriptRunnerContext();
    /**
     * Field initializers run in order, so ctx exists before the runner is built on it.
     */
    public final ScriptRunner runner = new ScriptRunner(ctx);
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Saved before the constructor replaces System.out, so close() can put it back. Open one
     * Session at a time: a second would save the first one's stream here.
     */
    private final PrintStream systemOut = System.out;
    private final ByteArrayOutputStream terminal = new ByteArrayOutputStream();
    public ConsoleService console;

    public Session() {
        // Autoflush sends each println to the buffer at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        ScriptRunnerContext.setCurrentContext(ctx);
        // Fills ctx from SQLCliOptions' static state, so options parsed earlier in this JVM reach
        // this context.
        SQLCliOptions.populateContextWithOptions(ctx);
    }

    /** Connects as the start does; identifier names the database of the stand-in. */
    public Session connect(String connectString) {
        SqlCli.connect(ctx, connectString);
        return this;
    }

    /** Opens the console as the start does, on an xterm that types input. */
    public Session console(String input) {
        // System properties are JVM-wide, and close() does not clear them.
        System.setProperty("org.jline.terminal.type", "xterm-256color");
        // without it the console asks System.in, which surefire holds, whether input is waiting
        System.setProperty("forceInteractive", "true");
        // The bytes are the typed input. What the console draws goes to terminal, not to out.
        console = SqlCli.openConsole(ctx, ConsoleService.builder().streams(
                new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), terminal));
        return this;
    }

    /** Reads the console's commands and runs them as the start does; returns what they wrote. */
    public String readCommands() {
        // The reset makes the result hold only what this call wrote.
        out.reset();
        SqlCli.readCommands(ctx, console, runner);
        return output();
    }

    /** @return what the console showed */
    public String terminal() {
        return terminal.toString(StandardCharsets.UTF_8);
    }

    /** Runs the script and returns what it wrote. */
    public String run(String script) {
        out.reset();
        runner.run(script);
        return output();
    }

    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Restored first, so System.out is back even if closing the console throws.
        System.setOut(systemOut);
        try {
            if (console != null) {
                console.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs bin/sql's main class in a new JVM with these arguments and input; returns exit code and output. */
    public static String[] start(String input, String... args) throws IOException, InterruptedException {
        return launch(SqlCli.class, input, args);
    }

    public static String[] launch(Class<?> main, String input, String... args) throws IOException, InterruptedException {
        // The child uses this JVM's java and class path.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged, so error messages appear in the returned output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input, so it stops reading.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Output is read before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(process.waitFor()), output };
    }
}
