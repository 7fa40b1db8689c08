/*
 * Formats history items into a listing. filter drops pending items, drops error items unless
 * failures are shown, and drops other sessions' items in session-only mode. prepare must be called
 * on every item before writeRow, because it records the largest occurrence count, caches each
 * item's formatted duration and tracks the widest one; writeRow uses these to align columns.
 * writeRow starts every mode except SCRIPT with a row index. The full-text modes write every line
 * of the item, while the summary modes write one flattened line cut to the terminal width.
 */
package oracle.dbtools.raptor.console;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Default history formatter.
 */
public class DefaultFormatter implements Formatter
{
    /* The format mode. */
    public enum Mode { SCRIPT, LIST_SUMMARY, LIST_FULL_LINE, LIST_OCCURANCES, LIST_DURATION };

    /**
     * Builder for DefaultFormatter instances.
     */
    public static class Builder
    {
        private Mode mode = Mode.LIST_SUMMARY;
        /**
         * A null value means the option was never set, so isShowFails falls back to the context's
         * isSelectFailsDefault.
         */
        private Boolean showFails = null;
        private boolean showSessionOnly = false;

        public Builder mode(Mode value)
        {
            mode = value;
            return this;
        }

        public Builder showFails(boolean value)
        {
            showFails = value;
            return this;
        }

        public Builder showSessionOnly(boolean value)
        {
            showSessionOnly = value;
            return this;
        }

        public Formatter build()
        {
            return new DefaultFormatter(mode, showFails, showSessionOnly);
        }
    }

    private final Mode mode;
    private final boolean showSessionOnly;
    private final Boolean showFails;
    /**
     * These maxima only ever grow across prepare calls, so reusing one instance keeps widths from
     * earlier items.
     */
    private int maxNumberOfOccurances = 0;
    private int maxFormattedDurationLength = 0;
    private final Map<HistoryItem, String> formattedDurations = new HashMap<>();

    private DefaultFormatter(Mode mode, Boolean showFails, boolean showSessionOnly)
    {
        this.mode = mode;
        this.showFails = showFails;
        this.showSessionOnly = showSessionOnly;
    }

    @Override
    public boolean filter(Formatter.Context context, HistoryItem historyItem)
    {
        // && binds tighter than ||, so pending items are always rejected, while error items are
        // rejected only when failures are hidden.
        if (historyItem.status() == HistoryItem.Status.PENDING || !isShowFails(context) && historyItem.status() == HistoryItem.Status.ERROR)
        {
            return false;
        }
        if (showSessionOnly && !historyItem.isCurrentSession())
        {
            return false;
        }
        return true;
    }

    @Override
    public void prepare(Formatter.Context context, HistoryItem historyItem)
    {
        if (historyItem.getNumberOfOccurances() > maxNumberOfOccurances)
        {
            maxNumberOfOccurances = historyItem.getNumberOfOccurances();
        }
        final String formattedDuration = getFormattedDuration(historyItem.getDurationMillis());
        // Caching is keyed by the item itself, so writeRow must receive the same items that were
        // prepared, or get returns null in LIST_DURATION mode.
        formattedDurations.put(historyItem, formattedDuration);
        if (formattedDuration.length() > maxFormattedDurationLength)
        {
            maxFormattedDurationLength = formattedDuration.length();
        }
    }

    @Override
    public void writeHeader(Formatter.Context context)
    {
    }

    @Override
    public void writeRow(Formatter.Context context, int index, HistoryItem historyItem)
    {
        // Marks where this row starts, so the width of the prefix written before the text can be
        // measured later.
        final int rowStartIndex = context.length();

        //
        // Display the row index.
        //
        if (mode != Mode.SCRIPT)
        {
            // Right-aligns the index in three columns followed by two spaces, e.g. index 7 gives "
            // 7  ".
            context.append(String.format("%3d  ", index));
        }

        //
        // Display the occurance count column.
        //
        if (mode == Mode.LIST_OCCURANCES)
        {
            String format;
            // The width comes from the largest count, e.g. a maximum of 42 selects "%2d", so a
            // count of 5 prints "( 5) ". Counts of 1000 or more fall back to unpadded "%d".
            if (maxNumberOfOccurances >= 0 && maxNumberOfOccurances < 10)
            {
                format = "%d";
            }
            else if (maxNumberOfOccurances >= 10 && maxNumberOfOccurances < 100)
            {
                format = "%2d";
            }
            else if (maxNumberOfOccurances >= 100 && maxNumberOfOccurances < 1000)
            {
                format = "%3d";
            }
            else
            {
                format = "%d";
            }
            context.append(MessageFormat.format("({0}) ", String.format(format, historyItem.getNumberOfOccurances())));
        }

        //
        // Display duration column.
        //
        if (mode == Mode.LIST_DURATION)
        {
            final String formattedDuration = formattedDurations.get(historyItem);
            // Left-pads so that durations right-align, e.g. a widest value "01:05.250" (9) and
            // "05.000" (6) give 3 spaces.
            final int padSize = maxFormattedDurationLength - formattedDuration.length();
            final String durationPad = getPadding(padSize);
            context.append('(');
            context.append(durationPad);
            context.append(formattedDuration);
            context.append(')');
            context.append(' ');
        }

        if (mode == Mode.SCRIPT || mode == Mode.LIST_FULL_LINE)
        {
            // In LIST_FULL_LINE only the index prefix comes first, so rowOffset is 5 for indexes
            // below 1000. Padding of 2, then "> ", also makes 5 columns, so continuation lines
            // start under the first line's text.
            final int rowOffset = context.length() - rowStartIndex;

            String continuationPad = null;
            if (mode == Mode.LIST_FULL_LINE)
            {
                StringBuilder continuationBuffer = new StringBuilder();
                continuationBuffer.append(getPadding(rowOffset - 3));
                continuationBuffer.append('>');
                continuationBuffer.append(' ');
                continuationBuffer.append(' ');
                continuationPad = continuationBuffer.toString();
            }

            boolean firstLine = true;
            // In SCRIPT mode this holds the last non-blank character of the last non-blank line,
            // and it decides how the entry is terminated.
            char ch = 0;
            for (String line: historyItem.getMultiline())
            {
                if (firstLine)
                {
                    firstLine = false;
                }
                else
                {
                    context.append('\n');
                    if (mode == Mode.LIST_FULL_LINE)
                    {
                        context.append(continuationPad);
                    }
                }
                context.append(context.highlightText(line));

                if (mode == Mode.SCRIPT)
                {
                    final String trimmedLine = line.trim();
                    if (trimmedLine.length() > 0)
                    {
                        ch = trimmedLine.charAt(trimmedLine.length() - 1);
                    }
                }
            }

            if (mode == Mode.SCRIPT)
            {
                switch (ch)
                {
                    // An entry whose text ends in ';' is followed by a line holding '/' and a
                    // blank line. Any other ending, or no text at all, gets only a blank line.
                    case ';':
                    {
                        context.append("\n/\n\n");
                        break;
                    }
                    default:
                    {
                        context.append("\n\n");
                        break;
                    }
                }
            }
            else
            {
                context.append("\n\n");
            }
        }
        else
        {
            // Summary modes turn newlines into spaces and drop carriage returns so the item fits
            // on one row. The text is then cut to the terminal width, e.g. 120 characters at width
            // 80 keeps the first 80.
            String line = historyItem.line().replace("\n", " ").replace("\r", "");
            if (line.length() >= context.getTerminalWidth())
            {
                line = line.substring(0, context.getTerminalWidth());
            }

            context.append(context.highlightText(line));
            context.append('\n');
        }
    }

    @Override
    public void writeFooter(Formatter.Context context)
    {
    }

    /**
     * Values of zero or below yield an empty string. For example, 3,725,004 ms gives 1 hour with
     * 125,004 left, then 2 minutes with 5,004 left, 5 seconds and 4 ms, so "01:02:05.004". Hours
     * are not wrapped, so 25 hours prints as "25:…".
     */
    private String getFormattedDuration(long duration)
    {
        StringBuilder buffer = new StringBuilder();

        //
        // Hours.
        //
        if (duration > 0)
        {
            final long hrs = duration / 3600000;
            if (hrs > 0)
            {
                duration -= hrs * 1000 * 60 * 60;
                buffer.append(String.format("%02d", hrs));
                buffer.append(':');
            }

            //
            // Minutes.
            //
            final long mins = (duration / 60000) % 60;
            // Minutes print even when zero if hours are present, e.g. "01:00:05.000", so the
            // fields stay positional.
            if (mins > 0 || hrs > 0)
            {
                duration -= mins * 1000 * 60;
                buffer.append(String.format("%02d", mins));
                buffer.append(':');
            }

            //
            // Seconds.
            //
            final long secs = (duration / 1000) % 60;
            duration -= secs * 1000;
            buffer.append(String.format("%02d", secs));

            //
            // Milliseconds.
            //
            buffer.append('.');
            buffer.append(String.format("%03d", duration));
        }

        return buffer.toString();
    }

    private String getPadding(int length)
    {
        // length must not be negative, because a negative array size throws
        // NegativeArraySizeException.
        final char[] padChars = new char[length];
        Arrays.fill(padChars, ' ');
        return new String(padChars);
    }

    private boolean isShowFails(Formatter.Context context)
    {
        return showFails != null ? showFails : context.isSelectFailsDefault();
    }
}
