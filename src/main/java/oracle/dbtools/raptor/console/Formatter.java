package oracle.dbtools.raptor.console;

/**
 * History formatter used to format history items for display.
 * @see DefaultFormatter
 */
public interface Formatter
{
    /**
     * Provides the context of how to format items.
     */
    public interface Context
    {
        /**
         * Append a string of text.
         * @param text The text to append.
         */
        public void append(String text);

        /**
         * Append a character.
         * @param ch The character to append.
         */
        public void append(char ch);

        /**
         * Get the terminal width. If unknown a some suitable default will be provided is result.
         * @return The width of the terminal, given in character counts.
         */
        public int getTerminalWidth();

        /**
         * Get the length of what has been written to context so far.
         * @return The text length.
         */
        public int length();

        /**
         * Get the character at an index in what has been written to context so far.
         * @param index The index of the required character.
         * @return The character.
         */
        public char charAt(int index);

        /**
         * Check if the by default show rows where the execution FAILED.
         * @return True if the by default show rows where the execution FAILED.
         */
        public boolean isSelectFailsDefault();

        /**
         * Apply any highlighter service settings to the given text.
         * @return The highlighted text.
         */
        public String highlightText(String text);
    }

    /**
     * Filter an item where write is not wanted.
     * @param context The context of formatting.
     * @param historyItem The history item to filter.
     * @return True if the item should be written.
     */
    public boolean filter(Context context, HistoryItem historyItem);

    /**
     * Prepare for items to be written.
     * @param context The context of formatting.
     * @param historyItem A pending item about to be written.
     */
    public void prepare(Context context, HistoryItem historyItem);

    /**
     * Write the header.
     * @param context The context of formatting.
     */
    public void writeHeader(Context context);

    /**
     * Write a row.
     * @param context The context of formatting.
     * @param index The index of the row within the current formatting set.
     * @param historyItem The item that provides the row's content
     */
    public void writeRow(Context context, int index, HistoryItem historyItem);

    /**
     * Write the footer.
     * @param context The context of formatting.
     */
    public void writeFooter(Context context);
}
