/*
 * Shows the name of the reader's active key map so the user can tell which editing mode is in
 * effect.
 */
package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

public class EditModeComponent implements StatusBarComponent{
    
     public EditModeComponent() {
         super();
    }
    
    @Override
    public String getName() {
        return "editmode";
    }
 
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("editmode");
    }
    
    @Override
    public void update(Context context) {
        String keyMapName = context.getReader().getKeyMap();
        // A null or "main" key map name is replaced by "emacs" when the console's default editor
        // is EMACS, and by "viins" for any other editor.
        if (keyMapName == null || keyMapName.equals("main")) {
            keyMapName =  (context.getConsole().getDefaultEditor() == ConsoleService.Editor.EMACS) ? "emacs" : "viins";
        }
        context.append(new AttributedString(keyMapName));
    }
}
