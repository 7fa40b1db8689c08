package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

/**
 * Shows heap memory in use, total minus free, in whole megabytes; the component reports itself as
 * hidden.
 */
public class MemoryComponent implements StatusBarComponent {
    
    @Override
    public String getName() {
        return "memory";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("memory");
    }
    
    @Override
    public boolean isHidden() {
        return true;
    }
    
    @Override
    public void update(Context context) {
        // Each value is floored separately: with 256 MB total and 100.5 MB free, the bar shows
        // 156Mb.
        long total = Runtime.getRuntime().totalMemory() / 1048576L;
        long free = Runtime.getRuntime().freeMemory() / 1048576L;
        context.append(new AttributedString(Long.toString(total-free) + "Mb"));
    }
}
