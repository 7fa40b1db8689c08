/*
 * printListofList measures every column over the header and all rows, decides whether the column
 * is numeric, then writes the header line, a dash underline and each row. Each cell goes through
 * pad, or through the printValue hook when it holds markup or printing is forced, and subclasses
 * such as AnsiColorListPrinter override that hook.
 */
package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints rows as a table: the first row holds the column names, each column is as wide as its longest value and
 * numeric columns are right-aligned.
 */
public class ListPrinter {
    private ScriptRunnerContext ctx;
    /**
     * When false, only cells holding @|...|@ markup reach printValue.
     */
    private boolean forcePrintValue;

    public void setScriptContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @param force every cell goes through {@link #printValue}, not only those holding @|...|@ markup
     */
    public void forcePrintValue(boolean force) {
        forcePrintValue = force;
    }

    public void printListofList(ScriptRunnerContext ctx, String title, List<List<?>> rows) {
        if (title != null) {
            ctx.write(title + "\n");
        }
        printListofList(ctx, rows);
    }

    public void printListofList(ScriptRunnerContext ctx, List<List<?>> rows) {
        // An empty list prints nothing, not even a header.
        if (rows.isEmpty()) {
            return;
        }
        List<?> headers = rows.get(0);
        int[] width = new int[headers.size()];
        List<Boolean> isNumber = new ArrayList<Boolean>();
        for (int j = 0; j < headers.size(); j++) {
            width[j] = text(headers.get(j)).length();
            boolean number = false;
            boolean text = false;
            for (List<?> row : rows.subList(1, rows.size())) {
                Object value = row.get(j);
                width[j] = Math.max(width[j], text(value).length());
                // A column is numeric only when it holds at least one Number and no other non-null
                // value; nulls are ignored. {1, null, 2.5} is right-aligned, while {1, "x"} and an
                // all-null column are left-aligned.
                number |= value instanceof Number;
                text |= value != null && !(value instanceof Number);
            }
            isNumber.add(number && !text);
        }
        try {
            // The writer is flushed but not closed, so the context's stream stays open.
            OutputStreamWriter out = new OutputStreamWriter(ctx.getOutputStream(), ctx.getEncoding());
            printHeaders(out, width, headers.size(), headers, isNumber);
            for (List<?> row : rows.subList(1, rows.size())) {
                for (int j = 0; j < row.size(); j++) {
                    String val = text(row.get(j));
                    // The markup test needs "@|" anywhere and "|@" after index 0, as in "@|red
                    // x|@".
                    if (forcePrintValue || (val.indexOf("@|") >= 0 && val.indexOf("|@") > 0)) {
                        printValue(out, width[j], val, isNumber.get(j));
                    } else {
                        pad(out, width[j], val, isNumber.get(j));
                    }
                    out.write(" ");
                }
                out.write("\n");
            }
            out.flush();
        } catch (IOException e) {
            ctx.write(e.getLocalizedMessage() + "\n");
        }
    }

    public void printHeaders(OutputStreamWriter out, int width[], int columns, List<?> headers, List<Boolean> isNumber)
            throws IOException {
        StringBuilder line = new StringBuilder();
        for (int j = 0; j < columns; j++) {
            pad(out, width[j], text(headers.get(j)), isNumber.get(j));
            out.write(" ");
            // Each column's dashes are width+1 long plus a space, matching the padded cell and its
            // separator.
            line.append(String.join("", Collections.nCopies(width[j] + 1, "-"))).append(" ");
        }
        out.write("\n" + line + "\n");
    }

    /**
     * By default the same as pad; it exists so that subclasses can render markup cells
     * differently.
     */
    public void printValue(OutputStreamWriter out, int width, String val, boolean isNumber) throws IOException {
        pad(out, width, val, isNumber);
    }

    private void pad(OutputStreamWriter out, int width, String val, boolean isNumber) throws IOException {
        // Adds width-len+1 spaces, so every cell has at least one trailing space. With width 5,
        // "abc" becomes "abc   " and a numeric "42" becomes "    42".
        String spaces = String.join("", Collections.nCopies(width - val.length() + 1, " "));
        out.write(isNumber ? spaces + val : val + spaces);
    }

    /**
     * BigDecimal prints in plain form, so 1E+3 shows as "1000", and null shows as an empty cell.
     */
    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value != null ? value.toString() : "";
    }
}
