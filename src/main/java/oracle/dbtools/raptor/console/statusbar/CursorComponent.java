/*
 * Shows the cursor's character offset in the line reader's buffer; this is the raw offset, so
 * multi-line text is not split into line and column.
 */
package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

public class CursorComponent implements StatusBarComponent {
    
    @Override
    public String getName() {
        return "cursor";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("cursor");
    }
   
    @Override
    public void update(Context context) {
        // Offsets start at 0, so an empty buffer shows "0".
        int cursorPos = context.getReader().getBuffer().cursor();
        context.append(new AttributedString(Integer.toString(cursorPos)));
    }
}
