package oracle.dbtools.raptor.console;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.reader.impl.LineReaderImpl;
import org.jline.utils.AttributedString;

/** Static 'label' for status bar. */
public interface StatusBarComponent
{
    /** Faceted reason why the update method was invoked. */
    public enum Reason
    {
        /** Invoked because of the first initialization. Use as means of setting up any static or persistent text. */
        READ_INIT,
        /** Invoked because of key stroke. */
        KEY_STROKE,
        /** Invoked because of any other reason. */
        OTHER
    }

    /** Context provided to update method for status bar component. */
    public interface Context
    {
        /**
         * Get the update method's reason for invocation.
         * @return The reason why the update method was invoked.
         */
        public Reason getReason();

        /**
         * Get the current console.
         * @return The console that invoked the update method.
         */
        public ConsoleService getConsole();

        /**
         * Get the current reader. 
         * @return The local command reader instance.
         */
        public LineReaderImpl getReader();

        /**
         * Get the current script runner context. Can be null for standalone console.
         * @return The script runner context.
         */
        public ScriptRunnerContext getScriptRunnerContext();

        /**
         * Make a call to this method if the status bar componnet text content has changed.
         * Even if the text has not changed the method might be required to be called, 
         * for example when first initializing or to ensure any new screen size is handled correctly
         * @param text The updated attibuted string for the static component text.
         */
        public void append(AttributedString text);

        /**
         * Make a call to this method if the status bar componnet text content has changed.
         * Even if the text has not changed the method might be required to be called, 
         * for example when first initializing or to ensure any new screen size is handled correctly
         * 
         * @param text The updated string for the static component text.
         */
        public default void append(String text)
        {
            // A plain string is wrapped with no style attributes, so it appears in the terminal's
            // default styling.
            append(new AttributedString(text));
        }
    }

    /**
     * Get the status bar component's identifying name.
     */
    public String getName();

    /**
     * Get the status bar component's description.
     */
    public String getDescription();

    /**
     * Defaults to false. Components that need to report themselves as hidden override this.
     */
    public default boolean isHidden()
    {
        return false;
    }

    /**
     * Invoked when the component is added to the status bar service.
     */
    public default void onAdd()
    {
    }

    /**
     * Update the status.
     * @param context The context for updating status.
     */
    public void update(Context context);

    /**
     * Invoked when the component is removed from the status bar service.
     */
    public default void onRemove()
    {
    }
}
