/*
 * Customizes a JLine line reader for the SQL console. The constructor registers new and
 * replacement widgets and rebinds keys in the emacs, vicmd, viins and visual key maps. It then
 * turns a set of built-in widgets into no-ops and, as its last step, wraps every registered widget
 * so that keystrokes trigger a throttled status-bar refresh. The up, down, accept-line and delete
 * widgets become buffer-aware: with the cursor inside a multi-line buffer they move or edit within
 * it, and only at the end do they fall back to history or to accepting the line.
 */
package oracle.dbtools.raptor.console.impl;

import java.util.Map;

import oracle.dbtools.raptor.console.StatusBarComponent;

import org.fusesource.jansi.Ansi;
import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.Buffer;
import org.jline.reader.Reference;
import org.jline.reader.Widget;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.terminal.Cursor;
import org.jline.terminal.Terminal;
import org.jline.utils.Status;
import org.jline.widget.Widgets;

/**
 * {@link Widgets} implementation specific to sqlcl.
 *
 */
public class SqlclWidgets extends Widgets {
    
    /**
     * Names of the widgets this class adds; the constructor registers and binds each one, and
     * END_PASTE is registered only as a no-op.
     */
    public static final String CANCEL_EDIT               = "cl-cancel-edit";
    public static final String BEGINNING_OF_BUFFER       = "cl-beginning-of-buffer";
    public static final String END_OF_BUFFER             = "cl-end-of-buffer";
    public static final String RUN_IMMEDIATELY           = "cl-run-immediately";
    public static final String REDRAW_DISPLAY            = "cl-redraw-display";
    public static final String COLLECT_GARBAGE           = "cl-collect-garbage";
    public static final String END_PASTE                 = "cl-end-paste";
    
    // null widget, does nothing and returns true. Bound to otherwise unbound ALT key sequences
    public static final String NULL_WIDGET               = "cl-null-widget";
    
    private final SqlclConsole console;
    private final Buffer buffer;
    /**
     * Set by the run-immediately widget and cleared only by onLineAccepted, so callers can read it
     * after a line is accepted through that path.
     */
    private boolean runImmediately = false;
    
    public SqlclWidgets(SqlclConsole console, LineReaderImpl reader) {
        super(reader);
        this.console = console;
        this.buffer = reader.getBuffer();
        
        addAnyWidget("clear-screen",         () -> console.clearScreen());
        addAnyWidget(REDRAW_DISPLAY,         () -> reader.redrawLine());
        addAnyWidget("callback-init",        () -> callbackInit());
        addAnyWidget("accept-line",          () -> acceptLine());
        addAnyWidget("abort",                () -> signalInterrupt());
        addAnyWidget(BEGINNING_OF_BUFFER,    () -> beginningOfBuffer());
        addAnyWidget(END_OF_BUFFER,          () -> endOfBuffer());
        // Cancel-edit runs the same code as end-of-buffer and moves the cursor to the end of the
        // buffer.
        addAnyWidget(CANCEL_EDIT,            () -> endOfBuffer());
        addAnyWidget(COLLECT_GARBAGE,        () -> collectGarbage());
        
        // The up and down widgets are replaced by onUp and onDown, which choose between moving
        // inside the buffer and stepping through history.
        addUpWidget("up-line-or-search");
        addUpWidget("up-line-or-history");
        addUpWidget("vi-up-line-or-history");
        
        addDownWidget("down-line-or-search");
        addDownWidget("down-line-or-history");
        addDownWidget("vi-down-line-or-history");

        addRunImmediatelyWidget(RUN_IMMEDIATELY);

        // Each deleting widget is wrapped so that onDeleteLines can clear the screen when a
        // deletion shrinks a buffer at least as tall as the terminal.
        addDeleteLinesWidget("backward-delete-char");
        addDeleteLinesWidget("delete-char");
        addDeleteLinesWidget("backward-kill-word");
        addDeleteLinesWidget("delete-char-or-list");
        addDeleteLinesWidget("kill-buffer");
        addDeleteLinesWidget("kill-line");
        addDeleteLinesWidget("kill-region");
        addDeleteLinesWidget("kill-whole-line");
        addDeleteLinesWidget("kill-word");
        addDeleteLinesWidget("vi-delete");
        addDeleteLinesWidget("vi-backward-delete-char");
        addDeleteLinesWidget("vi-delete-char");
        addDeleteLinesWidget("vi-kill-line");
        addDeleteLinesWidget("vi-replace-chars");
        
        bind("emacs", "clear-screen", KeyMap.ctrl('L'));
        bind("viins", "emacs-editing-mode", KeyMap.ctrl('E'));
        bind("visual", "kill-region", "d");
        bind("emacs", CANCEL_EDIT, KeyMap.ctrl('\\'));     // CTRL-\
        bind("vicmd", CANCEL_EDIT, KeyMap.ctrl('\\'));
        bind("viins", CANCEL_EDIT, KeyMap.ctrl('\\'));
        bind("emacs", CANCEL_EDIT, KeyMap.esc());
        bind("vicmd", CANCEL_EDIT, KeyMap.esc());
        bind("emacs", BEGINNING_OF_BUFFER, KeyMap.alt('a'));
        bind("vicmd", BEGINNING_OF_BUFFER, KeyMap.alt('a'));
        bind("viins", BEGINNING_OF_BUFFER, KeyMap.alt('a'));
        bind("emacs", END_OF_BUFFER, KeyMap.alt('e'));
        bind("vicmd", END_OF_BUFFER, KeyMap.alt('e'));
        bind("viins", END_OF_BUFFER, KeyMap.alt('e'));
        bind("emacs", RUN_IMMEDIATELY, KeyMap.ctrl('R'));
        bind("vicmd", RUN_IMMEDIATELY, KeyMap.ctrl('R'));
        bind("viins", RUN_IMMEDIATELY, KeyMap.ctrl('R'));
        bind("emacs", REDRAW_DISPLAY, KeyMap.alt('!'));
        bind("vicmd", REDRAW_DISPLAY, KeyMap.alt('!'));
        bind("viins", REDRAW_DISPLAY, KeyMap.alt('!'));
        bind("emacs", COLLECT_GARBAGE, KeyMap.alt('g'));
        bind("vicmd", COLLECT_GARBAGE, KeyMap.alt('g'));
        bind("viins", COLLECT_GARBAGE, KeyMap.alt('g'));
        // ESC [ 201 ~ is the bracketed-paste end marker, and binding it to the no-op END_PASTE
        // widget swallows that sequence.
        bind("emacs", END_PASTE, "\u001b[201~");
        bind("viins", END_PASTE, "\u001b[201~");
        bind("vicmd", END_PASTE, "\u001b[201~");
        unbind("visual", "x");
        
        // Each of these built-in widgets is replaced by a no-op that returns true, so keys bound
        // to them do nothing.
        nullWidget("edit-and-execute-command");
        nullWidget("infer-next-history");
        nullWidget("history-incremental-search-backward");
        nullWidget("history-incremental-search-forward");
        nullWidget("history-search-backward");
        nullWidget("history-search-forward");
        nullWidget("vi-history-search-backward");
        nullWidget("vi-history-search-forward");
        nullWidget("vi-repeat-search");
        nullWidget("vi-rev-repeat-search");
        nullWidget("vi-fetch-history");
        nullWidget("character-search");
        nullWidget("character-search-backward");
        nullWidget("accept-and-hold");
        nullWidget("reverse-menu-complete");
        nullWidget("put-replace-selection");
        nullWidget("vi-replace");
        nullWidget("vi-substitute");
        nullWidget("vi-insert-comment");
        nullWidget("vi-digit-or-beginning-of-line");
        nullWidget("vi-repeat-change");
        nullWidget("vi-oper-swap-case");
        nullWidget("begin-paste");
        nullWidget(END_PASTE);
        nullWidget(NULL_WIDGET);
        
        // Must follow the bind calls above, because bindIfNotBound keeps the ALT bindings already
        // made (a, e, ! and g) and only fills the remaining ALT sequences.
        nullifyEscBindings("emacs");
        nullifyEscBindings("vicmd");
        nullifyEscBindings("viins");
        nullifyEscBindings("visual");
    
        // Runs last so the wrapper covers every widget registered above; a widget added to the
        // reader after this point gets no keystroke refresh.
        addKeyStrokeMonitors();
    }
    
    /**
     * True when the cursor is before the last character, so at the very end of the buffer the keys
     * keep their default meaning.
     */
    public boolean isEditing() {
        return buffer.cursor() < buffer.length();
    }
    
    public boolean isRunImmediately() {
        return runImmediately;
    }
    
    /**
     * For buffer "a\nb", a cursor at offset 3 is not editing, so up-history runs. At offset 2 a
     * newline precedes the cursor, so up-line moves within the buffer.
     */
    public boolean onUp(String widget) {
        if (isEditing() && !atTopRow()) {
            callWidget("up-line");
        } else {
            callWidget("up-history");
        }
        return true;
    }
        
    public boolean onDown(String widget) {
        if (isEditing() && !atBottomRow()) {
            callWidget("down-line");
        } else {
            callWidget("down-history");
        }
        return true;
    }
    
    /**
     * Rows are counted before callWidget performs the deletion. A screen clear happens only when
     * editing, when the buffer had at least as many rows as the terminal height and when the row
     * count dropped.
     */
    public boolean onDeleteLines(String widget) {
        int rows = getRowsInBuffer();
        callWidget(widget);
        if (isEditing() && rows>= reader.getTerminal().getHeight()) {
            // display may not be updated, so clear fully
            int newRows = getRowsInBuffer();
            if (rows>0 && newRows<rows) {
                reader().clearScreen();
            }
        }
        return true;
    }
    
    /**
     * The flag must be set before accept-line runs so that it is already true when the accepted
     * line is handled.
     */
    public boolean onRunImmediately(String widget) {
        runImmediately = true;
        callWidget("accept-line");
        return true;
    }
    
    public boolean callbackInit() {
        if (console.system()) {
            // Return current cursor position to LineReaderImpl macro execution.
            StringBuilder tsb = new StringBuilder();
            Terminal terminal = reader.getTerminal();
            // Characters read from the terminal that are not part of the cursor report go into
            // tsb, and runMacro feeds them back to the reader.
            Cursor cursor = terminal.getCursorPosition(c -> tsb.append((char)c));
            reader.runMacro(tsb.toString());
            
            // SQL text area must not overlap status area
            int portHeight = terminal.getHeight() - Status.getStatus(terminal).size();
            if (cursor != null && cursor.getY() >= portHeight) {
                terminal.writer().write(Ansi.ansi().cursor(portHeight, cursor.getX()).toString());
            }
        }
        // Runs whether or not console.system() is true.
        console.getStatusBarService().refresh(StatusBarComponent.Reason.READ_INIT, true);
        return true;
    }
    
    /**
     * For "select 1\nfrom dual" with the cursor after "1", the trimmed tail is "from dual", so a
     * newline is inserted. If only spaces follow the cursor, the line is accepted.
     */
    public boolean acceptLine() {
        if (isEditing() && !atBufferEnd(0)) {
            // editing inside the buffer: insert a new line instead of accepting
            buffer().write('\n');
        } else {
            callWidget("accept-line");
        }
        return true;
    }
    
    /**
     * This is the only place that clears runImmediately.
     */
    public void onLineAccepted() {
        runImmediately = false;
    }
    
    public boolean beginningOfBuffer() {
        goToBufferStart();
        return true;
    }
    
    public boolean endOfBuffer() {
        goToBufferEnd();
        return true;
    }

    public boolean collectGarbage() {
        System.gc();
        return true;
    }
    
    /**
     * Counts newlines plus one, so an empty buffer has 1 row and "a\nb\n" has 3.
     */
    private int getRowsInBuffer() {
        int numRows = 1;
        String buf = buffer().toString();
        int length = buf.length();
        for (int c = 0; c < length; c++) {
            if (buf.charAt(c) == '\n') {
                numRows++;
            }
        }
        return numRows;
    }

    /**
     * Scans only the characters before the cursor, so a cursor at offset 0 is always on the top
     * row.
     */
    private boolean atTopRow() {
        boolean atTopRow = true;
        int cursor = buffer().cursor();
        for (int c = 0; c < cursor; c++) {
            if (buffer().atChar(c) == '\n') {
                atTopRow = false;
                break;
            }
        }
        return atTopRow;
    }
    
    /**
     * The scan starts at length and includes the cursor position, so a cursor resting on a newline
     * does not count as the bottom row.
     */
    private boolean atBottomRow() {
        boolean atBottomRow = true;
        int cursor = buffer().cursor();
        int length = buffer().length();
        for (int c = length; c >= cursor; c--) {
            if (buffer().atChar(c) == '\n') {
                atBottomRow = false;
                break;
            }
        }
        return atBottomRow;
    }
    
    /**
     * Moves up one row at a time with a redisplay after each step until no newline precedes the
     * cursor, then sets the cursor to offset 0.
     */
    private void goToBufferStart() {
        while (!atTopRow()) {
            buffer().up();
            reader().redisplay();
        }
        buffer().cursor(0);
    }
    
    /**
     * Mirrors goToBufferStart: steps down row by row until atBottomRow holds, then puts the cursor
     * after the last character.
     */
    private void goToBufferEnd() {
        while (!atBottomRow()) {
            buffer().down();
            reader().redisplay();
        }
        buffer().cursor(buffer().length());
    }
    
    /**
     * True when everything from cursor plus the offset onwards is whitespace or empty.
     */
    private boolean atBufferEnd(int offsetFromCursor) {
        int cursor = buffer().cursor();
        String tail = buffer().substring(cursor + offsetFromCursor).trim();
        return tail.isEmpty();
    }

    /**
     * One timestamp is shared by all wrapped widgets. Its initial value of zero makes the first
     * keystroke refresh the status bar. After a refresh at 1000 ms, keys at 1150 and 1250 ms
     * refresh only at 1250.
     */
    private long lastKeyStrokeMillis = 0L;
    
    private void addKeyStrokeMonitors() {
        Map<String, Widget> widgetMap = reader.getWidgets();
        for (String name : widgetMap.keySet()) {
            Widget widget = widgetMap.get(name);
            // Each entry is replaced by a wrapper that runs the original widget first and
            // refreshes the status bar afterwards, returning the original result.
            widgetMap.put(name, ()-> {
                // Statusbar updates can be expensive, so limit rate of keystroke report at 200ms.
                boolean result = widget.apply();
                long newKeyStrokeMillis = System.currentTimeMillis();
                if (newKeyStrokeMillis - lastKeyStrokeMillis > 200) {
                    console.getStatusBarService().refresh(StatusBarComponent.Reason.KEY_STROKE, true);
                    lastKeyStrokeMillis = newKeyStrokeMillis;
                }
                return result;
            });
        }
    }
    
    /**
     * Calls super.addWidget explicitly so registration goes straight to the inherited method.
     */
    private void addAnyWidget(String name, Widget widget) {
        super.addWidget(name, widget);
    }
    
    private void addUpWidget(String widget) {
        addWidget(widget, ()-> onUp(widget));
    }
    
    private void addDownWidget(String widget) {
        addWidget(widget, ()-> onDown(widget));
    }
    
    private void addDeleteLinesWidget(String widget) {
        addWidget(widget, () -> onDeleteLines(widget));
    }
    
    private void addRunImmediatelyWidget(String widget) {
        addWidget(widget, () -> onRunImmediately(widget));
    }
    
    /**
     * The named key map must already exist in the reader's key maps.
     */
    private void bind(String keyMap, String name, CharSequence keySeq) {
        reader.getKeyMaps().get(keyMap).bind(new Reference(name), keySeq);
    }
    
    private void unbind(String keyMap, CharSequence keySeq) {
        reader.getKeyMaps().get(keyMap).unbind(keySeq);
    }

    private void nullWidget(String widget) {
        addWidget(widget, () -> true);
    }
    
    // Bind every ALT sequence (ESC + ASCII char) that is not yet bound to the null widget
    private void nullifyEscBindings(String keyMapName) {
        KeyMap<Binding> keyMap =  reader.getKeyMaps().get(keyMapName);
        // Covers ASCII codes 0 to 127, each prefixed with ESC by KeyMap.alt.
        for (int c=0; c<128; c++) {
            keyMap.bindIfNotBound(new Reference(NULL_WIDGET), KeyMap.alt((char)c));
        }
    }
    
    /**
     * Raises INT on the terminal for the abort widget instead of running the default abort
     * behaviour.
     */
    private boolean signalInterrupt() {
        reader.getTerminal().raise(Terminal.Signal.INT);
        return true;
    }
    
    /**
     * Casts the inherited reader so that redisplay and clearScreen on LineReaderImpl can be
     * called.
     */
    private LineReaderImpl reader() {
        return (LineReaderImpl)reader;
    }
}
