package oracle.dbtools.raptor.console.statusbar;

import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

/**
 * Shows the java.version system property of the JVM running the console.
 */
public class JavaComponent implements StatusBarComponent {
    
    @Override
    public String getName() {
        return "java";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("java");
    }
    
    @Override
    public void update(Context context) {
        String version = System.getProperty("java.version");
        context.append(new AttributedString(version));
    }
}
