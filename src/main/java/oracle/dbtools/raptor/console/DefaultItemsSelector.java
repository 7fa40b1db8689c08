/*
 * Selects history items as a BiPredicate. On the first test call, options that were not set
 * through the builder are read from the history service passed in, and a cutoff instant is fixed.
 * Later calls reuse those values, whatever service is passed. Items are rejected when pending,
 * when failed unless failures are selected, or when older than the cutoff.
 */
package oracle.dbtools.raptor.console;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.BiPredicate;

/**
 * Default items selector to use when the user does not provide one
 * themselves. Used to pick items from the history service.
 */
public class DefaultItemsSelector implements BiPredicate<HistoryService, HistoryItem>
{
    /**
     * Builder for DefaultItemsSelector instances.
     */
    public static class Builder
    {
        /**
         * Null means not set, and the value is then taken from the history service on the first
         * test.
         */
        private Boolean selectFails;
        private Integer selectLastNDays;

        public Builder selectFails(boolean value)
        {
            selectFails = value;
            return this;
        }

        public Builder selectLastNDays(int value)
        {
            selectLastNDays = value;
            return this;
        }

        public BiPredicate<HistoryService, HistoryItem> build()
        {
            return new DefaultItemsSelector(selectFails, selectLastNDays);
        }
    }

    /**
     * Resolution runs once per instance, so the service's settings and the current time are read
     * only at the first test, not at build time.
     */
    private boolean resolutionPending = true;
    private Boolean selectFails;
    private Integer selectLastNDays;
    private Instant threshholdInstant;

    private DefaultItemsSelector(Boolean selectFails, Integer selectLastNDays)
    {
        this.selectFails = selectFails;
        this.selectLastNDays = selectLastNDays;
    }

    @Override
    public boolean test(HistoryService historyService, HistoryItem historyItem)
    {
        if (resolutionPending)
        {
            if (selectFails == null)
            {
                selectFails = historyService.isSelectFails();
            }
            if (selectLastNDays == null)
            {
                selectLastNDays = historyService.getSelectLastNDays();
            }
            // Zero or a negative day count leaves the cutoff null, so there is no age limit. For
            // example, 7 sets the cutoff to seven days before the first test.
            if (selectLastNDays > 0)
            {
                threshholdInstant = Instant.now().minus(selectLastNDays, ChronoUnit.DAYS);
            }
            resolutionPending = false;
        }

        // && binds tighter than ||, so pending items always fail, while error items fail only when
        // selectFails is false.
        if (historyItem.status() == HistoryItem.Status.PENDING || !selectFails && historyItem.status() == HistoryItem.Status.ERROR)
        {
            return false;
        }
        // Only items strictly earlier than the cutoff are rejected, so an item stamped exactly at
        // the cutoff is kept.
        if (threshholdInstant != null && historyItem.time().compareTo(threshholdInstant) < 0)
        {
            return false;
        }
        return true;
    }
}
