package oracle.dbtools.raptor.console;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

/**
 * The console history service.
 */
public interface HistoryService
{
    /** Default maximum number of items allowed in history. */
    public static final int DEFAULT_MAX_ITEM_COUNT = 500;

    /** Default maximum number of failed items allowed in history. */
    public static final int DEFAULT_MAX_FAILED_ITEM_COUNT = 50;

    /** Default maximum number of items allowed to be written or read from the history file. */
    public static final int DEFAULT_MAX_FILE_ITEM_COUNT = 10_000;

    /** Load history file if enabled and load from file path is configured. */
    public void honourSettings();

    /**
     * Load history file if enabled and load from file path is configured.
     * @return True if the history file was loaded.
     */
    public boolean honourFileSettings();

    /**
     * Load the given history file.
     * @param historyFilePath The path of the file to load.
     * @return True if the history file was loaded.
     */
    public boolean honourFileSettings(Path historyFilePath);

    /**
     * Get the number of items in the history.
     * @return The number of items in the history.
     */
    public int size();

    /**
     * Determine if history contains no items.
     * @return True if history contains no items, false otherwise.
     */
    public boolean isEmpty();

    /**
     * Get the index of the earliest item in the history.
     * @return The index of the earliest item in the history, or 0 if none.
     */
    public int first();

    /**
     * Get the index of the latest item in the history.
     * @return The index of the latest item in the history, or 0 if none.
     */
    public int last();

    /**
     * Get all items in history. 
     * @return The ordered list of items in the history.
     */
    public List<HistoryItem> getItems();

    /**
     * Get the item with a given index.
     * @param index The index of the item to get.
     * @return The corresponding item from history or null if no item can be found for the given index.
     */
    public HistoryItem getItem(int index);

    /**
     * Get the single line text which is imported into the history. Modification of the given text might occur such as reducing whitespace.
     * @param index The hsitory item index.
     * @return The single line text which is imported into history or null if the history item has no text.
     */
    public String get(int index);

    /**
     * Get the multiline text for a given history item.
     * @param index The hsitory item index.
     * @return The multiline text for the history item, or null if no item text can be found.
     */
    public List<String> getMultiline(int index);

    /**
     * Load history items from the history file path if preset and some items count is not exceeded.
     * @return True if at least 1 history item was loaded.
     */
    public boolean loadHistory();

    /**
     * Save history, if enabled, to permanent store. For file backed implementations this normally writes the history to the history file.
     * @return True if the history was saved with no errors, false otherwise.
     */
    public boolean saveHistory();

    /**
     * Purge any history from storage and memory.
     * @return True if all items were purged successfully.
     */
    public boolean purgeHistory();

    /**
     * Remove a history item with a given index from the history.
     * @param index The index of the item to remove from history.
     * @return True if the index existed and was removed.
     */
    public boolean removeItem(int index);

    /**
     * Get the index of the first matching item in history.
     * @param text The text used to find the first occurence.
     * @return An index to the first matching history item for the given text or -1 if no item is found.
     */
    public int findFirstIndex(String text);

    /**
     * Recalculate the index for a bookmark index. 
     * @param bookmarkIndex An intended destination index which might be out of date and require recalculating with relation to the current history size.
     * @note When history items are added they are given an index which could, over time, be come out of date and require reindexing.
     */
    public int findIndex(int bookmarkIndex);

    /**
     * Find the index for a history item.
     * @param itemIdentifier The item to find.
     * @note Using the HistoryItem.id() it is possible to get provide a more direct access to a bookmark location.
     */
    public int findIndex(UUID itemIdentifier);

    /**
     * Clear the current history sesison flags.
     * @note This method should only really be used at any start up or reset of the history system. Using it for any other reason could affect the history indexing.
     */
    public void clearCurrentSessionFlags();

    /**
     * Reset the history filter.
     */
    public void resetFilter();

    /**
     * Provide the full history in a displayable format.
     * @param formatter The formatter to use or null to use default.
     * @return A list of formatted history output fo the history.
     */
    public String formatHistory(Formatter formatter);

    /**
     * Select items from history.
     * @param selector The selector instance or null to use default.
     * @return A array list of suitable items.
     */
    public List<HistoryItem> selectItems(BiPredicate<HistoryService, HistoryItem> selector);

    /**
     * Get the path to the history file being used to load and save history.
     * @return The history file path.
     */
    public Path getHistoryFilePath();

    /**
     * Set the path to the history file to be used to load and save history.
     * @param path The target history file path to set.
     */
    public void setHistoryFilePath(Path path);

    /**
     * Determine if history usage is disabled.
     * @return If true history is disabled.
     */
    public boolean isDisabled();

    /**
     * Safely disable or enable history usage.
     * @param value If true then history is disabled.
     */
    public void setDisabled(boolean value);

    /**
     * Get the state of when enabled, if multiple blank line are found a single blank line is left.
     * @return true if when enabled, only a singe blank line is left.
     */
    public boolean isReduceBlanks();

    /**
     * Set if, when enabled, multiple blank lines are found a single blank line is left.
     * @param value True to set reduce blank lines on.
     */
    public void setReduceBlanks(boolean value);

    public boolean isIncremental();

    public void setIncremental(boolean value);

    public boolean isRemoveDuplicates();

    public void setRemoveDuplicates(boolean value);

    /**
     * Maximum number of items kept in history; DEFAULT_MAX_ITEM_COUNT is the documented default.
     */
    public int getMaxItemCount();

    public void setMaxItemCount(int value);

    /**
     * Maximum number of failed items kept in history; DEFAULT_MAX_FAILED_ITEM_COUNT is the
     * documented default.
     */
    public int getMaxFailedItemCount();

    public void setMaxFailedItemCount(int value);

    /**
     * Maximum number of items written to or read from the history file;
     * DEFAULT_MAX_FILE_ITEM_COUNT is the documented default.
     */
    public int getMaxFileItemCount();

    public void setMaxFileItemCount(int value);

    public String getFilter();

    /**
     * The current filter, as opposed to the default filter below.
     */
    public void setFilter(String value);

    public String getDefaultFilter();

    public void setDefaultFilter(String value);

    /**
     * DefaultItemsSelector reads this when its builder did not set selectFails. The value is read
     * once per selector, on its first test.
     */
    public void setSelectFails(boolean value);

    public boolean isSelectFails();

    /**
     * DefaultItemsSelector reads this when its builder did not set a day count. Zero or less means
     * no age limit, and the value is read once per selector.
     */
    public void setSelectLastNDays(int value);

    public int getSelectLastNDays();

}
