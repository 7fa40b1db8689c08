/*
 * Exercises the console's history. Items are added with a time and a line, given a status and
 * duration by addAudit, and then listed, filtered, trimmed, saved and reloaded according to
 * setters. The formatting test fills history by running real commands. The others call add and
 * addAudit directly, and an item with no audit yet is the pending one.
 */
package oracle.dbtools.raptor.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.console.DefaultFormatter;
import oracle.dbtools.raptor.console.DefaultFormatter.Mode;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history of the console as the start sets it up, its settings and its formats.
 */
class SqlclHistoryTest {
    /**
     * Joins item lines with |, keeping any newlines inside a line.
     */
    private static String lines(List<HistoryItem> items) {
        return items.stream().map(HistoryItem::line).collect(Collectors.joining("|"));
    }

    @Test
    void formatsInEachModeWithDurations() {
        try (Session s = new Session().connect("hr/hr@historyformat")) {
            // Three entries are expected, the failing select among them; show editor leaves no
            // entry.
            s.console("select 1 x from dual;\nselect 2 y\nfrom dual;\nselect * from nosuch;\nshow editor\n").readCommands();
            SqlclHistory history = (SqlclHistory) s.console.getHistoryService();
            // 1234 ms formats as 01.234, 61234 ms as 01:01.234 and 5 ms as 00.005.
            long[] durations = { 1234, 61234, 5 };
            for (int i = 0; i < 3; i++) {
                HistoryItem item = history.getItem(i);
                // Each item's audit keeps the status it already had.
                history.addAudit(item.uuid(), durations[i], item.status() == HistoryItem.Status.SUCCESS);
            }
            // The null formatter lists successes only and joins a multi-line statement onto one
            // line.
            assertEquals("  1  select 1 x from dual;\n  2  select 2 y from dual;\n", history.formatHistory(null));
            assertEquals("  1  (   01.234) select 1 x from dual;\n  2  (01:01.234) select 2 y from dual;\n  3  ("
                    + "   00.005) select * from nosuch;\n", history.formatHistory(new DefaultFormatter.Builder()
                            .mode(Mode.LIST_DURATION).showFails(true).build()));
            assertEquals("  1  (1) select 1 x from dual;\n  2  (1) select 2 y from dual;\n", history.formatHistory(
                    new DefaultFormatter.Builder().mode(Mode.LIST_OCCURANCES).build()));
            // Full-line mode keeps the original lines, marks continuations with >, and adds a
            // blank line after each item.
            assertEquals("  1  select 1 x from dual;\n\n  2  select 2 y\n  >  from dual;\n\n", history.formatHistory(
                    new DefaultFormatter.Builder().mode(Mode.LIST_FULL_LINE).build()));
            // Script mode writes each statement followed by a slash line and a blank line.
            assertEquals("select 1 x from dual;\n/\n\nselect 2 y\nfrom dual;\n/\n\n", history.formatHistory(
                    new DefaultFormatter.Builder().mode(Mode.SCRIPT).build()));
            history.clearCurrentSessionFlags();
            // After the flags are cleared, no item counts as this session's.
            assertEquals("", history.formatHistory(new DefaultFormatter.Builder().showSessionOnly(true).build()));
        }
    }

    @Test
    void settingsDecideWhatIsKept() {
        try (Session s = new Session()) {
            SqlclHistory history = (SqlclHistory) s.console("").console.getHistoryService();
            history.setRemoveDuplicates(true);
            history.add(Instant.now(), "version");
            // With duplicates removed, the repeat raises the existing item's occurrence count to 2
            // instead of adding a second item.
            history.add(Instant.now(), "version");
            assertEquals(2, history.getItem(0).getNumberOfOccurances());
            history.add(Instant.now(), "show all");
            // Lines named in the filter are not recorded, so this drivers is dropped; after
            // resetFilter the next one is kept.
            history.setFilter("version, drivers");
            history.add(Instant.now(), "drivers");
            history.resetFilter();
            history.add(Instant.now(), "drivers");
            history.setReduceBlanks(true);
            history.add(Instant.now(), "a\n\n\n\nb");
            // show all is not in the expected list, and reduceBlanks turned three blank lines into
            // one.
            assertEquals("version|drivers|a\n\nb", lines(history.getItems()));
            // Lowering the limit to 2 drops the oldest item, version.
            history.setMaxItemCount(2);
            assertEquals("drivers|a\n\nb", lines(history.getItems()));
            history.setMaxItemCount(10);
            // Dated three days back, so it falls outside the two-day window selected below.
            history.add(Instant.now().minus(3, ChronoUnit.DAYS), "old");
            for (HistoryItem item : history.getItems()) {
                // Only the item starting with a is audited as failed.
                history.addAudit(item.uuid(), 1, !item.line().startsWith("a"));
            }
            history.add(Instant.now(), "pending");
            assertEquals("pending", history.getPendingItem().line());
            history.addAudit(history.getPendingItem().uuid(), 1, false);
            // The audit completes the pending item, so none is left pending.
            assertNull(history.getPendingItem());
            // Allowing one failure keeps the newest failed item, pending, and drops the older
            // failed one.
            history.setMaxFailedItemCount(1);
            assertEquals("drivers|old|pending", lines(history.getItems()));
            // selectItems leaves failures out by default.
            assertEquals("drivers|old", lines(history.selectItems(null)));
            history.setSelectFails(true);
            history.setSelectLastNDays(2);
            // With failures included and a two-day window, old drops out and pending comes back.
            assertEquals("drivers|pending", lines(history.selectItems(null)));
            history.setDisabled(true);
            history.add(Instant.now(), "ignored");
            // Disabled history ignores the add, so the size stays 3.
            assertEquals(3, history.size());
        }
    }

    @Test
    void savesLoadsAndPurgesItsFile(@TempDir Path dir) throws Exception {
        // The sub directory does not exist yet; saving has to create it.
        Path file = dir.resolve("sub/history");
        try (Session s = new Session()) {
            SqlclHistory history = (SqlclHistory) s.console("").console.getHistoryService();
            history.setHistoryFilePath(file);
            for (String line : new String[] { "one", "two\nlines", "three", "pending" }) {
                // Every item gets the same time of 1000 ms; only pending is left without an audit.
                history.add(Instant.ofEpochMilli(1000), line);
                if (!line.equals("pending")) {
                    history.addAudit(history.getPendingItem().uuid(), 7, !line.equals("three"));
                }
            }
            // Only the newest two audited items go to the file, and pending is not written.
            history.setMaxFileItemCount(2);
            assertTrue(history.saveHistory());
            history.append(null, true);
            // The embedded newline is written as backslash n, so each item stays on one line of
            // the file.
            assertEquals("1000:SUCCESS:7:1:two\\nlines\n1000:ERROR:7:1:three\n", Files.readString(file));
            history.setMaxFileItemCount(1);
            // With current-session items present, loading is expected to report false and leave
            // them untouched.
            assertFalse(history.loadHistory());
            assertEquals("one|two\nlines|three|pending", lines(history.getItems()));
            history.clearCurrentSessionFlags();
            // Once no item is flagged as this session's, loading succeeds. With the limit of 1
            // only the last file entry, three, comes back, not flagged as current.
            assertTrue(history.loadHistory());
            assertEquals("three", lines(history.getItems()));
            assertFalse(history.getItem(0).isCurrentSession());
            assertTrue(history.purgeHistory());
            // Purging empties memory and deletes the file, so a further load finds nothing.
            assertTrue(history.isEmpty() && !Files.exists(file));
            assertFalse(history.loadHistory());
        }
    }
}
