package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

/**
 * Shows the cursor position as line:column, both derived from the text before the cursor.
 */
public class LineColComponent implements StatusBarComponent {
    
    @Override
    public String getName() {
        return "linecol";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("linecol");
    }
    
    
    @Override
    public void update(Context context) {
        int cursor = context.getReader().getBuffer().cursor();
        String buf = context.getReader().getBuffer().substring(0, cursor);
        // split drops trailing empty strings, so "abc\nde" gives ["abc","de"] and shows 2:2.
        String [] barray = buf.split("\r\n|\r|\n");
        int lineno = 0;
        int col = 0;
        if (barray.length > 0) {
            lineno = barray.length;
            col = barray[lineno-1].length();
        } else {
            lineno = 1;
            col = 1;
        }
       
        // For "abc\n" the first split gives 1:3. Splitting with -1 keeps the trailing empty line,
        // giving ["abc",""] and 2:0.
        if (context.getReader().getBuffer().upToCursor().endsWith("\n")) {
            lineno = buf.split("\r\n|\r|\n", -1).length;
            col = 0;
        }       
        context.append(new AttributedString(Integer.toString(lineno) + ":" + Integer.toString(col)));
    }
}
