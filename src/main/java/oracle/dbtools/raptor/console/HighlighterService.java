package oracle.dbtools.raptor.console;

/**
 * Highlighter service for when handling a console's syntax highlighting requirements.
 * 
 * @note Ensure you do not reset the foregroundColor, backgroundColor, strokeBold, strokeUnderline or strokeInverse for InputType.DEFAULT,
 *     otherwise unexpected results might occur.
 */
public interface HighlighterService
{
    /** The type of the input text to be styled and highlighted.  */
    public enum InputType
    {
        /** The input text represents one of any type that do not need special styling other than those in DEFAULT. */
        DEFAULT,
        /** The input text represents a comment. */
        COMMENT,
        /** The input text represents a text string. */
        STRING,
        /** The input text represents a number. */
        NUMBER,
        /** The input text represents a punctuation. */
        PUNCTUATION,
        /** The input text represents a keyword. */
        KEYWORD,
        /** The input text represents an identifier. */
        IDENTIFIER,
    }

    /** The possible colors that can be used when styling text superceding any default INPUT_TYPE.DEFAULT colors. */
    public enum TerminalColor
    {
        /** The red color. */
        RED,
        /** The blue color. */
        BLUE,
        /** The black color. */
        BLACK,
        /** The cyan color. */
        CYAN,
        /** The green color. */
        GREEN,
        /** The magenta color. */
        MAGENTA,
        /** The white color. */
        WHITE,
        /** The yellow color. */
        YELLOW
    }

    /**
     * Style a given text using the handlers colors settings.
     *
     * @param type The type of the input.
     * @param text The text to style.
     * @return The text with the highlights set using the handler's styles.
     */
    public String styleText(InputType type, String text);

    /**
     * Highlight the given text using the handlers highlight settings.
     *
     * @param text The text to highlight.
     * @return The highlighted text.
     */
    public String highlightText(String text);

    /**
     * Check to see if the highlighter is enabled.
     *
     * @return True if the highlighter is being used, false otherwise.
     */
    public boolean isEnabled();

    /**
     * Set the enabled status on a highlighter.
     *
     * @param value If true the highlighter will be switched on, if false it is switched off.
     */
    public void setEnabled(boolean value);

    /**
     * Get the foreground color for a given input type.
     *
     * @param type The input type to get the foreground color for.
     * @return The color value.
     */
    public TerminalColor getForegroundColor(InputType type);

    /**
     * Get the background color for a given input type.
     *
     * @param type The input type to get the background color for.
     * @return The color value.
     */
    public TerminalColor getBackgroundColor(InputType type);

    /**
     * Get the setting for font bold for a given input type.
     *
     * @param type The input type to get the setting for.
     * @return The bold setting.
     */
    public boolean isBold(InputType type);

    /**
     * Get the setting for font underline for a given input type.
     *
     * @param type The input type to get the setting for.
     * @return The underline setting.
     */
    public boolean isUnderline(InputType type);

    /**
     * Get the setting for font inverse for a given input type.
     *
     * @param type The input type to get the setting for.
     * @return The inverse setting.
     */
    public boolean isInverse(InputType type);

    /**
     * Set the foreground color for a given input type.
     *
     * @param type The input type to set.
     * @param value The foreground color to set.
     */
    public void setForegroundColor(InputType type, TerminalColor value);

    /**
     * Set the background color for a given input type.
     *
     * @param type The input type to set.
     * @param value The background color to set.
     */
    public void setBackgroundColor(InputType type, TerminalColor value);

    /**
     * Set the font bold status for a given input type.
     *
     * @param type The input type to set the status for.
     * @param value The bold value to set.
     */
    public void setBold(InputType type, boolean value);

    /**
     * Set the font underline status for a given input type.
     *
     * @param type The input type to set the status for.
     * @param value The underline value to set.
     */
    public void setUnderline(InputType type, boolean value);

    /**
     * Set the font inverse status for a given input type.
     *
     * @param type The input type to set the status for.
     * @param value The inverse value to set.
     */
    public void setInverse(InputType type, boolean value);

    /**
     * Reset foreground color for a given input type to the default.
     *
     * @param type The input type to reset.
     */
    public void resetForegroundColor(InputType type);

    /**
     * Reset background color for a given input type to the default.
     *
     * @param type The input type to reset.
     */
    public void resetBackgroundColor(InputType type);

    /**
     * Reset the font bold status for a given input type to the default.
     *
     * @param type The input type to reset.
     */
    public void resetBold(InputType type);

    /**
     * Reset the font underline status for a given input type to the default.
     *
     * @param type The input type to reset.
     */
    public void resetUnderline(InputType type);

    /**
     * Reset the font inverse status for a given input type to the default.
     *
     * @param type The input type to reset.
     */
    public void resetInverse(InputType type);

    /**
     * Reset the settings for a given input type to the default.
     *
     * @param type The input type to reset.
     */
    public void reset(InputType type);

    /**
     * Reset the settings for all input type to the default.
     */
    public void reset();
}
