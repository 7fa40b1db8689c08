/*
 * Holds the state that one script run shares: a string-keyed property map, the values of the
 * predefined SQL*Plus variables, a SQL buffer, the current connection, the restrict level and the
 * prompt provider. A static slot lets code without a reference reach one context as the current
 * one. Output goes through write, which encodes each text with getEncoding and sends it to
 * getOutputStream, so overriding either one redirects both write and writeln. The only property
 * set at construction is the script file suffix; every other property reads as null until it is
 * put.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plusplus.SQLPlusBuffer;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;

/**
 * What a script run shares: its properties, output, connection, SQL buffer and settings.
 */
public class ScriptRunnerContext {
    /** The predefined SQL*Plus variables. */
    public enum SqlplusVariable {
        _CONNECT_IDENTIFIER, _USER
    }

    /**
     * Static, so a single slot is shared by every context and thread; it stays null until
     * setCurrentContext is called.
     */
    private static ScriptRunnerContext currentContext;

    /**
     * A HashMap accepts null values, so after putProperty with null, getProperty returns null just
     * as it does for an absent key.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Unset variables read as null here, which doPromptReplaceSqlplusVar turns into "".
     */
    private final Map<SqlplusVariable, String> sqlplusVariables = new EnumMap<SqlplusVariable, String>(
            SqlplusVariable.class);
    private final SQLPlusBuffer sqlPlusBuffer = new SQLPlusBuffer();
    private Connection currentConnection;
    private RunnerRestrictedLevel.Level restrictedLevel = RunnerRestrictedLevel.Level.NONE;
    private IGetPromptedFieldProvider promptedFieldProvider;

    public ScriptRunnerContext() {
        properties.put("script.runner.file.suffix", "sql");
    }

    public static ScriptRunnerContext getCurrentContext() {
        return currentContext;
    }

    public static void setCurrentContext(ScriptRunnerContext ctx) {
        currentContext = ctx;
    }

    public OutputStream getOutputStream() {
        return System.out;
    }

    public void write(String s) {
        try {
            OutputStream out = getOutputStream();
            // IOException from the write or the flush is swallowed, so the caller never learns
            // that output was lost.
            out.write(s.getBytes(getEncoding()));
            // Flushing on every call makes each text appear at once rather than when a buffer
            // fills.
            out.flush();
        } catch (IOException e) {
            // the output is gone: nothing to tell it to
        }
    }

    public void writeln(String s) {
        // Always appends "\n", whatever the platform's line separator is.
        write(s + "\n");
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * @return the first character of the property, else def
     */
    public char getCharProperty(String key, char def) {
        Object value = getProperty(key);
        // A property "ON" gives 'O'; an empty string or a missing key gives def.
        return value != null && value.toString().length() > 0 ? value.toString().charAt(0) : def;
    }

    /**
     * @return true when the property is onWord, false when it is offWord, else def
     */
    public boolean getBooleanProperty(String key, String onWord, String offWord, boolean def) {
        Object value = getProperty(key);
        // Both matches ignore case: with onWord "ON" and offWord "OFF", "on" gives true, "Off"
        // gives false, and "maybe", null or a missing key gives def.
        if (value != null && value.toString().equalsIgnoreCase(onWord)) {
            return true;
        }
        if (value != null && value.toString().equalsIgnoreCase(offWord)) {
            return false;
        }
        return def;
    }

    /**
     * @return file resolved against the directory of "script.runner.cd_command" when that is set
     */
    public String prependCD(String file) {
        Object cd = getProperty("script.runner.cd_command");
        // An absolute file is returned unchanged; with a cd property of "/tmp/s" and a file of
        // "a.sql", the result on a Unix-like system is "/tmp/s/a.sql".
        if (cd == null || Paths.get(file).isAbsolute()) {
            return file;
        }
        return Paths.get(cd.toString(), file).toString();
    }

    public String getEncoding() {
        // The bytes written therefore depend on the JVM's default charset.
        return Charset.defaultCharset().name();
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection conn) {
        currentConnection = conn;
    }

    public RunnerRestrictedLevel.Level getRestrictedLevel() {
        return restrictedLevel;
    }

    public void setRestrictedLevel(RunnerRestrictedLevel.Level level) {
        restrictedLevel = level;
    }

    /**
     * @return true when the class of the listener is restricted at this context's level
     */
    public boolean isDisabled(Object listener) {
        // Reads the annotation from the listener's runtime class; Restricted is not marked
        // @Inherited, so a superclass annotation does not count. Example: at level R2, a class
        // annotated R1 is disabled because 2 >= 1.
        return RunnerRestrictedLevel.isDisabled(restrictedLevel, listener.getClass().getAnnotation(Restricted.class));
    }

    public IGetPromptedFieldProvider getPromptedFieldProvider() {
        return promptedFieldProvider;
    }

    public void setPromptedFieldProvider(IGetPromptedFieldProvider provider) {
        promptedFieldProvider = provider;
    }

    public void setSqlplusVariable(SqlplusVariable variable, String value) {
        sqlplusVariables.put(variable, value);
    }

    /**
     * @return text with the variable's name replaced by its value ("" when it is unset)
     */
    public String doPromptReplaceSqlplusVar(String text, SqlplusVariable variable) {
        String value = sqlplusVariables.get(variable);
        // Replaces every literal, case-sensitive occurrence of the enum name, including an
        // occurrence inside a longer word, so "Hi _USER" with a value of "APP" becomes "Hi APP".
        return text.replace(variable.toString(), value != null ? value : "");
    }

    public SQLPlusBuffer getSQLPlusBuffer() {
        // Returns the same buffer instance for the whole life of this context.
        return sqlPlusBuffer;
    }
}
