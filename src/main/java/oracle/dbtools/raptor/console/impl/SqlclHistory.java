/*
 * Keeps the console's command history as a list of items, oldest first, and serves JLine's history
 * calls (navigation, iteration, load and save) from that list. A line enters through add() as a
 * PENDING item; addAudit() later stores its run status and duration, and trim() keeps the list
 * within the item and failed-item limits. The history file is read only through honourSettings(),
 * honourFileSettings() or loadHistory(), never on attach. File items are merged in before this
 * session's items, and saving rewrites the whole file with the newest items that have run. The
 * builder method reader(...) must be called before setHistoryFilePath or setIncremental, because
 * both go straight to the reader.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.console.DefaultFormatter;
import oracle.dbtools.raptor.console.DefaultItemsSelector;
import oracle.dbtools.raptor.console.Formatter;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.HistoryService;

import org.jline.reader.History;
import org.jline.reader.LineReader;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.reader.impl.history.DefaultHistory;
import org.jline.utils.Log;

/**
 * SQLcl console history: the JLine history of the line reader, whose items also keep how their run went.
 * The history file is the line reader's {@link LineReader#HISTORY_FILE}; it is read by {@link #honourSettings()}.
 */
public class SqlclHistory extends DefaultHistory implements HistoryService {

    /** A history item, also the JLine entry of its line. */
    private class Item implements HistoryItem, History.Entry {
        /**
         * Random for each item, including each item read from the file, so a UUID identifies an
         * item only until the next read replaces it.
         */
        private final UUID uuid;
        private final String line;
        private final Instant time;
        private Status status;
        private long durationMillis;
        /**
         * Starts at 1; with removeDuplicates, add() sums the counts of the items it replaces, so
         * an earlier count of 2 becomes 3.
         */
        private int occurrences;
        /**
         * True for lines added in this session and false for lines read from the file; readItems
         * drops every item with this flag false before merging the file in.
         */
        private boolean currentSession;

        Item(UUID uuid, String line, Instant time, Status status, long durationMillis, int occurrences,
                boolean currentSession) {
            this.uuid = uuid;
            this.line = line;
            this.time = time;
            this.status = status;
            this.durationMillis = durationMillis;
            this.occurrences = occurrences;
            this.currentSession = currentSession;
        }

        @Override
        public UUID uuid() {
            return uuid;
        }

        @Override
        public String line() {
            return line;
        }

        @Override
        public List<String> getMultiline() {
            // Splits on LF or CRLF, and String.split drops trailing empty strings, so "a\r\nb\n"
            // gives [a, b].
            return Arrays.asList(line.split("\\r?\\n"));
        }

        @Override
        public Instant time() {
            return time;
        }

        @Override
        public int index() {
            // The item's position at the time of the call; it is -1 once the item has been removed
            // or trimmed.
            return items.indexOf(this);
        }

        @Override
        public Status status() {
            return status;
        }

        @Override
        public long getDurationMillis() {
            return durationMillis;
        }

        @Override
        public int getNumberOfOccurances() {
            return occurrences;
        }

        @Override
        public boolean isCurrentSession() {
            return currentSession;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private int index;
    private Item pendingItem;
    private LineReaderImpl reader;
    private SqlclHighlighter highlighter;
    private boolean disabled;
    private boolean reduceBlanks;
    private boolean removeDuplicates;
    private int maxItemCount = DEFAULT_MAX_ITEM_COUNT;
    private int maxFailedItemCount = DEFAULT_MAX_FAILED_ITEM_COUNT;
    private int maxFileItemCount = DEFAULT_MAX_FILE_ITEM_COUNT;
    private String filter;
    private String defaultFilter;
    private boolean selectFails;
    private int selectLastNDays;

    /**
     * Builder method: the highlighter used when history is formatted.
     * @param highlighter the highlighter
     * @return this
     */
    public SqlclHistory highlighter(SqlclHighlighter highlighter) {
        this.highlighter = highlighter;
        return this;
    }

    /**
     * Builder method: the line reader whose history this is.
     * @param reader the line reader
     * @return this
     */
    public SqlclHistory reader(LineReaderImpl reader) {
        this.reader = reader;
        return this;
    }

    /**
     * @return the item of the line accepted last, while it has not run yet, else null
     */
    public HistoryItem getPendingItem() {
        // add() clears pendingItem before it records anything, so a filtered line leaves nothing
        // pending, and an audited item stops being returned once its status changes.
        return pendingItem != null && pendingItem.status == HistoryItem.Status.PENDING ? pendingItem : null;
    }

    /**
     * Records how the run of an item went.
     * @param uuid the item
     * @param durationMillis how long it ran
     * @param successful true if it ran without error
     */
    public void addAudit(UUID uuid, long durationMillis, boolean successful) {
        // An unknown UUID, such as one lost when readItems rebuilt the file items, is ignored.
        int found = findIndex(uuid);
        if (found >= 0) {
            Item item = items.get(found);
            item.status = successful ? HistoryItem.Status.SUCCESS : HistoryItem.Status.ERROR;
            item.durationMillis = durationMillis;
            // Runs again because an item that just became ERROR can push the failed items past
            // maxFailedItemCount.
            trim();
            if (isIncremental()) {
                saveHistory();
            }
        }
    }

    //
    // JLine history: the items themselves.
    //

    @Override
    public void attach(LineReader reader) {
        // the file is read by honourSettings(), once the settings are made
    }

    @Override
    public void load() {
        // Does nothing when history is disabled or the reader has no history file set.
        loadHistory();
    }

    @Override
    public void save() throws IOException {
        write(null, false);
    }

    @Override
    public void write(Path file, boolean incremental) throws IOException {
        // Both arguments other than file are ignored; the file is always truncated and rewritten
        // in full, and a null file means the reader's history file.
        writeItems(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    @Override
    public void append(Path file, boolean incremental) throws IOException {
        // the items of the file, then those of this session not in it yet
        read(file, false);
        // The read merges the file's items in front of this session's, so writing the whole list
        // keeps them; an IOException from the read stops the write.
        write(file, incremental);
    }

    @Override
    public void read(Path file, boolean checkDuplicates) throws IOException {
        // checkDuplicates is ignored; a missing file leaves the list unchanged.
        readItems(file != null ? file : getHistoryFilePath());
    }

    @Override
    public void purge() {
        purgeHistory();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int index() {
        // Runs from 0 to size(); size() is the position past the newest item, where current()
        // gives the empty line.
        return index;
    }

    @Override
    public int first() {
        return 0;
    }

    @Override
    public int last() {
        // Gives -1 when the history is empty.
        return items.size() - 1;
    }

    @Override
    public String get(int index) {
        return items.get(index).line;
    }

    @Override
    public void add(Instant time, String line) {
        pendingItem = null;
        // Shrinks a run of two or more lines that hold only spaces or tabs to a single empty line:
        // "a\n\n\n\nb" becomes "a\n\nb", while "a\n\nb" stays as it is.
        String text = reduceBlanks ? line.replaceAll("(\\n[ \\t]*){2,}\\n", "\n\n") : line;
        if (disabled || isFiltered(text)) {
            return;
        }
        Item item = new Item(UUID.randomUUID(), text, time, HistoryItem.Status.PENDING, 0, 1, true);
        if (removeDuplicates) {
            // Lines are compared after trimming, and the matches are collected first so that the
            // list is not changed while it is being streamed.
            for (Item duplicate : items.stream().filter(i -> i.line.trim().equals(text.trim()))
                    .collect(Collectors.toList())) {
                item.occurrences += duplicate.occurrences;
                items.remove(duplicate);
            }
        }
        // The new item goes last (newest); trim() then moves the index past it.
        items.add(item);
        pendingItem = item;
        trim();
    }

    @Override
    public ListIterator<History.Entry> iterator(int index) {
        // The iterator runs over a copy, so changes made through it or to the history later do not
        // reach the other side.
        return new ArrayList<History.Entry>(items).listIterator(index);
    }

    @Override
    public Spliterator<History.Entry> spliterator() {
        return new ArrayList<History.Entry>(items).spliterator();
    }

    @Override
    public void resetIndex() {
        // Only clamps the index after removals; it does not move the index to the end.
        index = Math.min(index, items.size());
    }

    @Override
    public boolean moveToLast() {
        // From the position past the end (index == size) this still moves the index and returns
        // true.
        if (items.isEmpty() || index == items.size() - 1) {
            return false;
        }
        index = items.size() - 1;
        return true;
    }

    @Override
    public boolean moveTo(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }
        this.index = index;
        return true;
    }

    @Override
    public boolean moveToFirst() {
        if (items.isEmpty() || index == 0) {
            return false;
        }
        index = 0;
        return true;
    }

    @Override
    public void moveToEnd() {
        // Past the newest item, the position of the line being typed.
        index = items.size();
    }

    @Override
    public String current() {
        return index < items.size() ? items.get(index).line : "";
    }

    @Override
    public boolean previous() {
        if (index <= 0) {
            return false;
        }
        index--;
        return true;
    }

    @Override
    public boolean next() {
        // Allows the index to reach size(), one step past the newest item.
        if (index >= items.size()) {
            return false;
        }
        index++;
        return true;
    }

    //
    // History service.
    //

    @Override
    public void honourSettings() {
        honourFileSettings();
    }

    @Override
    public boolean honourFileSettings() {
        return honourFileSettings(getHistoryFilePath());
    }

    @Override
    public boolean honourFileSettings(Path historyFilePath) {
        if (disabled || historyFilePath == null) {
            return false;
        }
        try {
            // True only when at least one item was added from the file; read errors are logged and
            // reported as false.
            return readItems(historyFilePath);
        } catch (IOException ex) {
            Log.warn("error reading history file " + historyFilePath, ex);
            return false;
        }
    }

    @Override
    public List<HistoryItem> getItems() {
        return new ArrayList<HistoryItem>(items);
    }

    @Override
    public HistoryItem getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public List<String> getMultiline(int index) {
        return index >= 0 && index < items.size() ? items.get(index).getMultiline() : null;
    }

    @Override
    public boolean loadHistory() {
        return honourFileSettings();
    }

    @Override
    public boolean saveHistory() {
        // Saving means rewriting the whole file through save().
        if (disabled || getHistoryFilePath() == null) {
            return false;
        }
        try {
            save();
            return true;
        } catch (IOException ex) {
            Log.warn("error saving history", ex);
            return false;
        }
    }

    @Override
    public boolean purgeHistory() {
        // Memory is cleared even when deleting the file then fails, in which case the result is
        // false.
        items.clear();
        pendingItem = null;
        index = 0;
        try {
            Path path = getHistoryFilePath();
            if (path != null) {
                Files.deleteIfExists(path);
            }
            return true;
        } catch (IOException ex) {
            Log.warn("error purging history", ex);
            return false;
        }
    }

    @Override
    public boolean removeItem(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }
        // resetIndex clamps the index that may now point past the shortened list.
        items.remove(index);
        resetIndex();
        return true;
    }

    @Override
    public int findFirstIndex(String text) {
        // Case-sensitive substring search from the oldest item; an empty text matches item 0.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).line.contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int findIndex(int bookmarkIndex) {
        // Clamps into the valid range: with 3 items, 7 gives 2 and -5 gives 0; an empty history
        // gives -1.
        return items.isEmpty() ? -1 : Math.max(first(), Math.min(bookmarkIndex, last()));
    }

    @Override
    public int findIndex(UUID itemIdentifier) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uuid.equals(itemIdentifier)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void clearCurrentSessionFlags() {
        // After this, the next readItems drops these items, and only the copies the file holds
        // return.
        items.forEach(item -> item.currentSession = false);
    }

    @Override
    public void resetFilter() {
        filter = null;
    }

    @Override
    public String formatHistory(Formatter formatter) {
        // The context gathers all output in sb, and the returned text is what the formatter
        // appended there.
        final Formatter historyFormatter = formatter != null ? formatter : new DefaultFormatter.Builder().build();
        final StringBuilder sb = new StringBuilder();
        final Formatter.Context context = new Formatter.Context() {
            @Override
            public void append(String text) {
                sb.append(text);
            }

            @Override
            public void append(char ch) {
                sb.append(ch);
            }

            @Override
            public int getTerminalWidth() {
                int width = reader != null ? reader.getTerminal().getWidth() : 0;
                // Falls back to 80 columns when there is no reader or the terminal reports no
                // width.
                return width > 0 ? width : 80;
            }

            @Override
            public int length() {
                return sb.length();
            }

            @Override
            public char charAt(int index) {
                return sb.charAt(index);
            }

            @Override
            public boolean isSelectFailsDefault() {
                return selectFails;
            }

            @Override
            public String highlightText(String text) {
                return highlighter != null && highlighter.isEnabled() ? highlighter.highlightText(text) : text;
            }
        };
        List<Item> shown = items.stream().filter(item -> historyFormatter.filter(context, item))
                .collect(Collectors.toList());
        // Every shown item is prepared before the header or any row is written; rows are then
        // numbered from 1 in history order.
        shown.forEach(item -> historyFormatter.prepare(context, item));
        historyFormatter.writeHeader(context);
        for (int row = 0; row < shown.size(); row++) {
            historyFormatter.writeRow(context, row + 1, shown.get(row));
        }
        historyFormatter.writeFooter(context);
        return sb.toString();
    }

    @Override
    public List<HistoryItem> selectItems(BiPredicate<HistoryService, HistoryItem> selector) {
        BiPredicate<HistoryService, HistoryItem> itemsSelector = selector != null ? selector
                : new DefaultItemsSelector.Builder().build();
        // Returns a new list in history order, oldest first.
        return items.stream().filter(item -> itemsSelector.test(this, item)).collect(Collectors.toList());
    }

    @Override
    public Path getHistoryFilePath() {
        // Read from the reader on each call; toString() accepts a String or a Path value, and
        // without a reader or the variable the result is null.
        Object path = reader != null ? reader.getVariable(LineReader.HISTORY_FILE) : null;
        return path != null ? Paths.get(path.toString()) : null;
    }

    @Override
    public void setHistoryFilePath(Path path) {
        reader.setVariable(LineReader.HISTORY_FILE, path);
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean value) {
        disabled = value;
    }

    @Override
    public boolean isReduceBlanks() {
        return reduceBlanks;
    }

    @Override
    public void setReduceBlanks(boolean value) {
        reduceBlanks = value;
    }

    @Override
    public boolean isIncremental() {
        return reader != null && reader.isSet(LineReader.Option.HISTORY_INCREMENTAL);
    }

    @Override
    public void setIncremental(boolean value) {
        reader.option(LineReader.Option.HISTORY_INCREMENTAL, value);
    }

    @Override
    public boolean isRemoveDuplicates() {
        return removeDuplicates;
    }

    @Override
    public void setRemoveDuplicates(boolean value) {
        removeDuplicates = value;
    }

    @Override
    public int getMaxItemCount() {
        return maxItemCount;
    }

    @Override
    public void setMaxItemCount(int value) {
        maxItemCount = value;
        // Trims at once; a value of 0 or less empties the history, and the index moves to the end.
        trim();
    }

    @Override
    public int getMaxFailedItemCount() {
        return maxFailedItemCount;
    }

    @Override
    public void setMaxFailedItemCount(int value) {
        maxFailedItemCount = value;
        trim();
    }

    @Override
    public int getMaxFileItemCount() {
        return maxFileItemCount;
    }

    @Override
    public void setMaxFileItemCount(int value) {
        // Does not trim memory; it limits the next read and the next write of the file.
        maxFileItemCount = value;
    }

    /**
     * @return the comma separated first words of the commands that are not recorded
     */
    @Override
    public String getFilter() {
        return filter != null ? filter : defaultFilter;
    }

    @Override
    public void setFilter(String value) {
        filter = value;
    }

    @Override
    public String getDefaultFilter() {
        return defaultFilter;
    }

    @Override
    public void setDefaultFilter(String value) {
        defaultFilter = value;
    }

    @Override
    public void setSelectFails(boolean value) {
        selectFails = value;
    }

    @Override
    public boolean isSelectFails() {
        return selectFails;
    }

    @Override
    public void setSelectLastNDays(int value) {
        selectLastNDays = value;
    }

    @Override
    public int getSelectLastNDays() {
        return selectLastNDays;
    }

    private boolean isFiltered(String text) {
        // Only the first word counts: with filter "history, show", the line "  SHOW user" is
        // skipped, but "history;" is recorded because ";" is part of its first word; a blank line
        // is never filtered.
        String[] words = text.trim().split("\\s+", 2);
        String filterWords = getFilter();
        if (filterWords == null || words[0].isEmpty()) {
            return false;
        }
        for (String word : filterWords.split(",")) {
            if (word.trim().equalsIgnoreCase(words[0])) {
                return true;
            }
        }
        return false;
    }

    // keeps the newest items within the maximum counts
    private void trim() {
        // Drops the oldest items first; the failed limit is applied afterwards, so the list can
        // end up shorter than maxItemCount.
        while (items.size() > maxItemCount) {
            items.remove(0);
        }
        List<Item> failed = items.stream().filter(item -> item.status == HistoryItem.Status.ERROR)
                .collect(Collectors.toList());
        // Removes the oldest ERROR items beyond the limit: with a limit of 2 and failed items A,
        // B, C (oldest first), only A goes.
        items.removeAll(failed.subList(0, Math.max(0, failed.size() - maxFailedItemCount)));
        // Every trim moves the navigation index past the newest item.
        index = items.size();
    }

    // reads the newest items of the file, before those of this session
    private boolean readItems(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return false;
        }
        List<Item> read = new ArrayList<>();
        for (String fileLine : Files.readAllLines(path)) {
            // The limit of 5 keeps colons inside the line: "5000:ERROR:12:2:select 'a:b' from
            // dual" gives time 5000 ms, ERROR, 12 ms, 2 occurrences and the line select 'a:b' from
            // dual.
            String[] fields = fileLine.split(":", 5);
            try {
                read.add(new Item(UUID.randomUUID(), unescape(fields[4]), Instant.ofEpochMilli(Long.parseLong(fields[0])),
                        HistoryItem.Status.valueOf(fields[1]), Long.parseLong(fields[2]), Integer.parseInt(fields[3]),
                        false));
            } catch (RuntimeException ex) {
                // Lines with fewer than five fields, a bad number or an unknown status are logged
                // and skipped.
                Log.warn("bad history line: " + fileLine);
            }
        }
        // Keeps only the newest maxFileItemCount items of the file.
        read = read.subList(Math.max(0, read.size() - maxFileItemCount), read.size());
        // Removes file items from any earlier read so that the file's current contents replace
        // them.
        items.removeIf(item -> !item.currentSession);
        // this session's items already saved to the file stay as they are
        read.removeIf(fileItem -> items.stream().anyMatch(item -> item.line.equals(fileItem.line)
                && item.time.toEpochMilli() == fileItem.time.toEpochMilli()));
        items.addAll(0, read);
        trim();
        return !read.isEmpty();
    }

    // writes the newest items that have run, as time:status:duration:occurrences:line
    private void writeItems(Path file, OpenOption... options) throws IOException {
        Path path = file != null ? file : getHistoryFilePath();
        if (path == null) {
            return;
        }
        // Pending items are not written. Backslashes are doubled before newlines and carriage
        // returns become \n and \r, so that unescape can tell an escaped backslash from an escaped
        // newline.
        List<String> lines = items.stream().filter(item -> item.status != HistoryItem.Status.PENDING)
                .map(item -> item.time.toEpochMilli() + ":" + item.status + ":" + item.durationMillis + ":"
                        + item.occurrences + ":" + item.line.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"))
                .collect(Collectors.toList());
        if (path.toAbsolutePath().getParent() != null) {
            // The parent is null for a path with no directory part, and then nothing is created.
            Files.createDirectories(path.toAbsolutePath().getParent());
        }
        // Writes only the newest maxFileItemCount lines.
        Files.write(path, lines.subList(Math.max(0, lines.size() - maxFileItemCount), lines.size()), options);
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length()) {
                ch = text.charAt(++i);
                // Only n and r are mapped; any other escaped character, such as a second
                // backslash, stands for itself, and a backslash at the very end is kept as it is.
                ch = ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
