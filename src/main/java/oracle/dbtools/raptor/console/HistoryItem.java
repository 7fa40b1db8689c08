package oracle.dbtools.raptor.console;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * An item of the console history: a command as it was entered, and how its run went.
 */
public interface HistoryItem
{
    /** The state of the command's run. */
    public enum Status
    {
        /** Entered, not run yet. */
        PENDING,
        /** Ran successfully. */
        SUCCESS,
        /** Ran with an error. */
        ERROR
    }

    /**
     * @return The identifier of the item.
     */
    public UUID uuid();

    /**
     * @return The text of the command, its lines joined with new lines.
     */
    public String line();

    /**
     * @return The lines of the command.
     */
    public List<String> getMultiline();

    /**
     * @return When the command was entered.
     */
    public Instant time();

    public Status status();

    /**
     * @return How long the command ran, in milliseconds.
     */
    public long getDurationMillis();

    /**
     * @return How many times the command was entered, when duplicates are removed.
     */
    public int getNumberOfOccurances();

    /**
     * @return True if the command was entered in this session.
     */
    public boolean isCurrentSession();
}
