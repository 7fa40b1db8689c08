package oracle.dbtools.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Files as the script runner sees them: relative to its current directory.
 */
public class FileUtils {
    private FileUtils() {
    }

    /**
     * @return the path resolved against the current directory, or null when it is no valid path
     */
    public static Path getFilePath(ScriptRunnerContext ctx, String path) {
        try {
            // prependCD leaves absolute names as they are, and relative ones too when no CD is
            // set, so Paths.get then resolves them against the JVM's working directory.
            return Paths.get(ctx.prependCD(path));
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * @return the directory set with CD, else the JVM's working directory
     */
    public static String getCWD(ScriptRunnerContext ctx) {
        Object cd = ctx.getProperty("script.runner.cd_command");
        return cd != null ? cd.toString() : System.getProperty("user.dir");
    }

    /**
     * @return the path of name in the current directory, its parent directories made
     */
    public static Path getNewOrExistingPath(ScriptRunnerContext ctx, String name) throws IOException {
        // resolve replaces the current directory when name is absolute, so an absolute name is
        // used as it is.
        Path path = Paths.get(getCWD(ctx)).resolve(name);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        return path;
    }

    /**
     * @param tryFileFirst the file itself is tried before the directories of env SQLPATH, else after them
     * @return the first readable file of that name, or null
     */
    public static Path getFileOnSQLPATH(ScriptRunnerContext ctx, String name, boolean tryFileFirst) {
        Path file = getFilePath(ctx, name);
        if (tryFileFirst && file != null && Files.isReadable(file)) {
            return file;
        }
        // a name that the current directory was put before is looked for by its own part
        Path given = Paths.get(name);
        Path cwd = Paths.get(getCWD(ctx));
        // With cwd /work and name /work/sql/a.sql, sql/a.sql is looked for under each SQLPATH
        // directory; other absolute names are never looked for there.
        Path relative = given.isAbsolute() && given.startsWith(cwd) ? cwd.relativize(given) : given;
        String sqlPath = System.getenv("SQLPATH");
        if (sqlPath != null && !relative.isAbsolute()) {
            for (String dir : sqlPath.split(File.pathSeparator)) {
                Path candidate = Paths.get(dir).resolve(relative);
                // split keeps empty entries between adjacent separators; such an entry would
                // resolve against the working directory, so it is skipped.
                if (!dir.isEmpty() && Files.isReadable(candidate)) {
                    return candidate;
                }
            }
        }
        if (!tryFileFirst && file != null && Files.isReadable(file)) {
            return file;
        }
        return null;
    }
}
