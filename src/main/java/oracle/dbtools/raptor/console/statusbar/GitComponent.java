/*
 * Shows the current git branch for the script runner's working directory. It gets the branch by
 * running `git rev-parse --abbrev-ref HEAD` there on every update and reading the first line of
 * its output, and falls back to "None".
 */
package oracle.dbtools.raptor.console.statusbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

public class GitComponent implements StatusBarComponent {
    
    @Override
    public String getName() {
        return "git";
    }
    
    @Override
    public String getDescription() {
        return StatusBarHelp.getString("git");
    }
    
    @Override
    public void update(Context context) {
        String dir = FileUtils.getCWD(context.getScriptRunnerContext());
        String branch = getCurrentGitBranch(dir);
        context.append(new AttributedString(branch));
    }
    
    private String getCurrentGitBranch(String dir) {
        String branch = "None";
        try {
            // The command runs in dir; a null dir makes new File throw NullPointerException, which
            // the catch below also turns into "None".
            Process process = Runtime.getRuntime().exec("git rev-parse --abbrev-ref HEAD", null, new File(dir));
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Output is read only after the process has finished, and only the first line is kept.
            branch = reader.readLine();
            reader.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
            // When the command prints nothing on standard output, readLine returns null and "None"
            // is shown.
            if (branch == null) return "None";
        } catch (IOException | InterruptedException | NullPointerException e) {
            branch = "None";
        }
        return branch;
    }
}
