package oracle.dbtools.raptor.console;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.SortedMap;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.console.impl.SqlclConsole;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A console service.
 * @see SqlclConsole
 */
public interface ConsoleService extends Closeable
{
    /** A builder for instances of ConsoleService implementations. */
    public interface Builder
    {
        /**
         * Create a new console service instance using the given console name. For implementations the meaning of a console name is left for the implementor do decide.
         * @param name A name for the console.
         * @return The builder instance.
         */
        public Builder name(String name);

        /**
         * Set the input the console reads commands from and the output it writes prompts and
         * results to. Returns the builder instance, as the other builder methods do.
         */
        public Builder streams(InputStream in, OutputStream out);

        /**
         * Add a script runner context to use when nesting the console with SQL*Plus or SQLcl.
         * @param runnerContext The ScriptRunnerContext instance.
         * @return The builder instance.
         */
        public Builder scriptRunnerContext(ScriptRunnerContext runnerContext);

        /**
         * Add an SQLcl buffer to use when nesting the console with SQL*Plus or SQLcl.
         * @param buffer The IBuffer instance.
         * @return The builder instance.
         */
        public Builder sqlclBuffer(IBuffer buffer);

        /**
         * Build an instance of the console service from the builder.
         * @return The console service instance.
         */
        public ConsoleService build();
    }

    /** A command. */
    public interface Command
    {
        /**
         * Get the raw, single line text entered before any additional line editing.
         */
        public String line();

        /**
         * Get the single line text completed, cleaned and prepared for execution.
         */
        public String completedLine();

        /**
         * Get the full command text broken into its individual complete lines.
         */
        public List<String> multiLine();

        /**
         * Get the command text as a list fo words delimited by whitespace.
         */
        public List<String> words();

        /**
         * Invoke handler called when command execution completes.
         * @param duration The duration of the command in milliseconds.
         * @param success The execution success status.
         */
        public void onComplete(long duration, boolean success);
    }

    /** Clear screen position. */
    public enum ClearScreenPosition
    {
        /** Clear the entire screen, moving the cursor to the top left location. */
        TOP,
        /** Clear only the region of the screen occupied by the remainder of the current sql command buffer. */
        BOTTOM
    }

    /** Bell style. */
    public enum BellStyle
    {
        /** Do not use any bell method to indicate audio or visual error to user. */
        OFF,
        /** Use terminal specific visual bell where possible to indicate audio or visual error to user. */
        VISIBLE,
        /** Try and use the terminal bell to indicate audio or visual error to user. */
        AUDIBLE
    }

    /** Key map type used for the editor. */
    public enum KeyMapType
    {
        /** Use Emacs like key map commands. */
        EMACS,
        /** Use vi like command key map commands. */
        VI_COMMAND,
        /** Use vi like insert key map commands. */
        VI_INSERT,
        /** Use visual key map commands. */
        VISUAL
    }

    /** Editor method, specifying which command navigation editor keys to use. */
    public enum Editor
    {
        /** Use Emacs like editor keys. */
        EMACS,
        /** Use Vi like editor keys. */
        VI
    }

    /**
     * Get a new console service builder.
     * @return The builder to create / build a console service from.
     */
    public static Builder builder()
    {
        // Each call returns a new builder, so settings made on one builder never carry over to
        // another.
        return new SqlclConsole.SqlclConsoleBuilder();
    }

    /**
     * Read a command from the console's input.
     * @return A command or null if none could be read.
     */
    public Command readCommand();

    /**
     * Read a command from the console's input.
     * @param mask The character mask to echo or null for no mask.
     * @return A command or null if none could be read.
     */
    public Command readCommand(Character mask);

    /**
     * Read a command from the console's input.
     * @param prompt The prompt to write for the first line.
     * @return A command or null if none could be read.
     */
    public Command readCommand(String prompt);

    /**
     * Read a command from the console's input.
     * @param prompt The prompt to write for the first line.
     * @param mask The character mask to echo or null for no mask.
     * @return A command or null if none could be read.
     */
    public Command readCommand(String prompt, Character mask);

    /**
     * Read a command from the console's input.
     * @param prompt The prompt to write for the first line.
     * @param contPrompt The prompt to write for any continuation lines.
     * @return A command or null if none could be read.
     */
    public Command readCommand(String prompt, String contPrompt);

    /**
     * Read a command from the console's input.
     * @param prompt The prompt to write for the first line.
     * @param mask The character mask to echo or null for no mask.
     * @param contPrompt The prompt to write for any continuation lines.
     * @return A command or null if none could be read.
     */
    public Command readCommand(String prompt, Character mask, String contPrompt);

    /**
     * Read input from the console.
     * @return The input or null if no input could be read.
     */
    public String readInput();

    /**
     * Read input from the console.
     * @param mask The character mask to echo or null for no mask.
     * @return The input or null if no input could be read.
     */
    public String readInput(Character mask);

    /**
     * Read non repaintable input from the console.
     * @param prompt The prompt to write for the input.
     * @return The input or null if no input could be read.
     */
    public String readInput(String prompt);

    /**
     * Read non repaintable input from the console.
     * @param prompt The prompt to write for the input.
     * @param mask The character mask to echo or null for no mask.
     * @return The input or null if no input could be read.
     */
    public String readInput(String prompt, Character mask);

    /**
     * Read input from the console, writing prompt for the first line and contPrompt for any
     * continuation lines. Returns the input, as the other readInput methods do.
     */
    public String readInput(String prompt, String contPrompt);

    /**
     * Read input from the console with a first-line prompt, an echo mask (null for none) and a
     * continuation prompt. This combines the two overloads above.
     */
    public String readInput(String prompt, Character mask, String contPrompt);

    /**
     * Determine if the console has an interactive terminal attached.
     * @return True if it has an interactive console attached.
     */
    public boolean interactive();

    /**
     * Get any piped data from standard in.
     */
    public String readPiped();

    /**
     * Get the history service instance, if any, being used by the console.
     * @return The history service instance being used.
     */
    public HistoryService getHistoryService();

    /**
     * Get the highlighter service instance, if any, being used by the console.
     * @return The console highlighter service instance being used or null if none.
     */
    public HighlighterService getHighlighterService();

    /**
     * Get the status bar service instance, if any, being used by the console.
     * @return The status bar service instance being used or null if none.
     */
    public StatusBarService getStatusBarService();

    /**
     * Set an interrupt handler to be called when the console is interrupted, typically when a ctrl-c has been called, SIGINT has been sent etc.
     * @param interruptHandler The handler to call if the console gets interrupted.
     */
    public void setInterruptHandler(Runnable interruptHandler);

    /**
     * Register a status bar bar component to be added when the console is built.
     * Typically performed by implementations provided by an SPI.
     * @param statusBarComponent The status bar component to register.
     */
    public void registerStatusBarComponent(StatusBarComponent statusBarComponent);

    /**
     * Clear the screen, moving the cursor to the top left position.
     * @return True if the screen was cleared.
     */
    public boolean clearScreen();

    /**
     * Clear the screen.
     * @param position The position to use to clear the screen.
     * @return True if the screen was cleared.
     */
    public boolean clearScreen(ClearScreenPosition position);

    /**
     * Set if the console should pause when pages of data are output.
     * @param value True if pages of data should be paused when written to output.
     */
    public void pause(boolean value);

    /**
     * Check if the console can pause when pages of data are output.
     * @return True if the console can pause output when writing pages of data.
     */
    public boolean canPause();

    /**
     * Attempt to get the width of the console. The width is typically measured by character counts.
     * @return The number of columns in the console or a negative number if unknown.
     */
    public int getWidth();

    /**
     * Attempt to get the height of the console. The height is typically measured by character counts.
     * @return The number of rows in the console or a negative number if unknown.
     */
    public int getHeight();

    /**
     * Get the default editor method to use when editing commands.
     * @return The default editor method.
     */
    public Editor getDefaultEditor();

    /**
     * Set the default editor method to use when editing commands.
     * @param editor The default editor method to set.
     */
    public void setDefaultEditor(Editor editor);

    /**
     * Get the default position used to clear the screen.
     * @return The default method of screen clearing.
     */
    public ClearScreenPosition getDefaultClearScreenPosition();


    /**
     * Set the default position to use when clearing the screen.
     * @param position The default screen position.
     */
    public void setDefaultClearScreenPosition(ClearScreenPosition position);

    /**
     * Get the key mappings help text for a given key map type.
     * @param keyMapType The key map type for the key mappings help.
     * @return A sorted map of key mappings information of the key map type specified such that the map's key is a key representation and the map's value is the description.
     */
    public SortedMap<String, String> getKeyMapHelp(KeyMapType keyMapType);

    /**
     * Get the bell style of the console editor.
     * @return The bell style used by the console editor.
     */
    public BellStyle getBellStyle();

    /**
     * Set the bell style of the console editor.
     * @param bellStyle The bell style to use.
     */
    public void setBellStyle(BellStyle bellStyle);

    /**
     * Get the disablement state of history event expansion when using event designations (leading !).
     * @return True if event expansions are disabled.
     */
    public boolean isEventExpansionDisabled();

    /**
     * Set the disablement state of history event expansion when using event designations (leading !).
     * @param value True to disable using event expansions.
     */
    public void setEventExpansionDisabled(boolean value);
}
