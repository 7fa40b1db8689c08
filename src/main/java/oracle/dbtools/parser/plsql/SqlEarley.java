/*
 * Builds, once per JVM, a map from each keyword in the keywords.txt resource to an integer index.
 * The file is read line by line and split on white space. Each word is upper-cased and wrapped in
 * single quotes, so select becomes 'SELECT'. The lazily created singleton means the resource is
 * read only on the first getInstance call.
 */
package oracle.dbtools.parser.plsql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The symbols of the SQL, PL/SQL and SQL*Plus grammar: keys are the quoted upper-case keywords ('SELECT').
 */
public class SqlEarley {
    private static final String KEYWORDS = "keywords.txt";
    private static SqlEarley instance;

    public final Map<String, Integer> symbolIndexes = new HashMap<String, Integer>();

    private SqlEarley() {
        // The resource name has no leading slash, so it is looked up in this class's package.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SqlEarley.class.getResourceAsStream(KEYWORDS), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                for (String word : line.trim().split("\\s+")) {
                    if (!word.isEmpty()) {
                        // A new word gets the map's size before it is added, so distinct words in
                        // file order get 0, 1, 2 and so on.
                        symbolIndexes.put("'" + word.toUpperCase() + "'", symbolIndexes.size());
                    }
                }
            }
        } catch (IOException e) {
            // A read failure stops construction, so getInstance never returns a half-filled map.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronization keeps two first callers from each building, and each reading the file into,
     * a separate instance.
     */
    public static synchronized SqlEarley getInstance() {
        if (instance == null) {
            instance = new SqlEarley();
        }
        return instance;
    }
}
