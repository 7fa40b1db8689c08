/*
 * Prints list output with ANSI terminal styling: bold headers above underscore rules, and cell
 * values coloured by rules read from a JSON file. setScriptContext reads the "-config=" option
 * from the "sql.format.full" property and loads that file's "highlights" array into
 * ValueComparator objects. When at least one rule loads, it forces values to be printed.
 * printValue then checks the rules in order and colours the first match. Padding is computed from
 * the undecorated text, so the escape codes, which occupy no columns, do not shift alignment.
 */
package oracle.dbtools.raptor.utils;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;

import org.fusesource.jansi.Ansi;

public class AnsiColorListPrinter extends ListPrinter {
    /**
     * Highlight rules in file order; null when there is no config or loading failed, which turns
     * highlighting off.
     */
    private List<ValueComparator> comps = null;
    
    @Override
    public void setScriptContext(ScriptRunnerContext ctx) {
        super.setScriptContext(ctx);
        // Cleared first so rules from an earlier context do not persist when the new context has
        // no usable config.
        comps = null;
        String formatterOptions[] = (String[])ctx.getProperty("sql.format.full");
        String conf = null;
        if(formatterOptions !=null) {
            for (String s : formatterOptions) {
                // If several -config= options appear, the last one wins; the path is everything
                // after the first '='.
                if(s.startsWith("-config=")) conf = s.substring(s.indexOf("=") + 1);
            }
        }
        if(conf != null) {
            Path f = FileUtils.getFilePath(ctx, conf);
            if(f != null && f.toFile().exists()) {
                try {
                byte[] jsonData = Files.readAllBytes(f); 
                @SuppressWarnings("unchecked")
                Map<String, Object> m = JSON.std.mapFrom(jsonData);
                // Only the "highlights" subtree is re-serialised to a JSON string, so it can be
                // bound as a typed list.
                String highlights = JSON.std.asString(m.get("highlights"));
                // USE_FIELDS binds directly to the public type/test/color fields.
                // FAIL_ON_UNKNOWN_BEAN_PROPERTY makes an unexpected key throw, which the catch
                // reports as a bad file.
                JSON json = JSON.std.with(JSON.Feature.USE_FIELDS).with(JSON.Feature.FAIL_ON_UNKNOWN_BEAN_PROPERTY);
                comps = json.listOfFrom(ValueComparator.class, highlights);
                    if (comps != null && comps.size() > 0) {
                        // only force prints if have something to compare against
                        this.forcePrintValue(true);
                    }
                } catch (Exception e) {
                    // Any read or parse error is reported with the exception text, and comps stays
                    // null, so no highlighting happens.
                    ctx.write(MessageFormat.format(Messages.getString("SQLFORMAT.ANSI.BADFILE"), conf, e.getLocalizedMessage()));
                }
            } else {
                // A missing file produces the same message with an empty detail.
                ctx.write(MessageFormat.format(Messages.getString("SQLFORMAT.ANSI.BADFILE"), conf, ""));
            }
        } 
    }

    @Override
    public void printListofList(ScriptRunnerContext ctx, String title, List<List<?>> rows) {
        
        // reset() after the title keeps its styling from leaking into the rows.
        if(title!=null) ctx.write(Ansi.ansi().format(title).reset() + "\n");
        printListofList(ctx,  rows);
    }
    
    public void printHeaders(OutputStreamWriter out, int width[], int i, List<?> headers, List<Boolean> isNumber) throws IOException {
        int j = 0;
        String header;
        String headerLine = "";
        for (Object col : headers) {
            header = null;
            // A header already written in Jansi "@|...|@" markup is rendered as written; every
            // other header is made bold.
            if(col.toString().indexOf("@|") >= 0 && col.toString().indexOf("|@") > 0 ) {
                //handle manually setting the ANSI way
                header = Ansi.ansi().render(col.toString()).reset().toString();
            }
            else {
                // headers are bold not underlined.
                header = Ansi.ansi().a(Ansi.Attribute.INTENSITY_BOLD).render(col.toString()).reset().toString();
            }
            // Headers are right-aligned by writing width minus raw length plus one spaces first.
            // For example, width 6 and "NAME" gives 3 spaces.
            out.write(String.join("", Collections.nCopies(width[j] - col.toString().length() + 1, " ")) + header);
            // The rule line gets width+1 underscores plus a separating space per column, and is
            // written only after all headers.
            headerLine = headerLine + String.join("", Collections.nCopies(width[j] + 1, "_")) + " ";
            out.write(" ");
            j++;
        }
        out.write("\n");
        out.write(headerLine);
        out.write("\n");        
    }
    
    public void writeBoldUnderlineFormat(ScriptRunnerContext ctx, String col, int width){
        // The column text is padded to width before bold and underline apply, so the underline
        // spans the whole column.
        ctx.write(Ansi.ansi().bold().a(Ansi.Attribute.UNDERLINE).format("%-" + width + "s", col).reset().toString());
        ctx.write(" ");            
    }
    
    public void printValue(OutputStreamWriter out, int width, String val, boolean isNumber) throws IOException {
        String align = (isNumber) ? "" : "-";
        ValueComparator match = null;
        String decoratedVal  = val;
        
        if(comps!=null && comps.size()>0) {
            //do comparisons
            for (ValueComparator v: comps) {
                // A regex rule applies only when the entire value matches (String.matches). Each
                // found occurrence is then wrapped separately.
                if(v.getType().equalsIgnoreCase("regex") && val.matches(v.getTest())) {
                    match = v;
                    
                    Pattern pattern = Pattern.compile(v.getTest());
                    Matcher matcher = pattern.matcher( val );

                    String s = null;
                    int lastMatchPos = 0;
                    // The text between matches is kept as-is, while each match is wrapped as
                    // "@|color text|@" and rendered to escape codes.
                    while ( matcher.find() ){
                        int start = matcher.start();
                        int end = matcher.end();

                        s = ( (s==null)?"":s) + val.substring(lastMatchPos,start);
                    
                        // get the color of the match 
                        s = s + Ansi.ansi().render("@|" + match.getColor() + 
                            " " +   val.substring(start,end)  + "|@").toString();
                        lastMatchPos = end; 
                    }
                    // The text after the last match is appended so no part of the value is lost.
                    s = s + val.substring(lastMatchPos);
                    decoratedVal = s;
                    // The first rule that matches wins; later rules are not tried.
                    break;
                } else if (v.getType().equalsIgnoreCase("exact") && val.equals(v.getTest())) {
                    match = v;
                    // An exact rule colours the whole value.
                    decoratedVal = Ansi.ansi().render("@|" + match.getColor() + 
                            " " + (val!=null?val:" ")  + "|@").toString();
                    break;
                } else if (v.getType().equalsIgnoreCase("startWith") && val.startsWith(v.getTest())) {
                    match = v;
                    // Pattern.quote and quoteReplacement keep regex characters in the test and '$'
                    // or '\' in the escape output literal. Only the first occurrence, the prefix,
                    // is replaced.
                    decoratedVal = val.replaceFirst(Pattern.quote(v.getTest()),
                            Matcher.quoteReplacement(Ansi.ansi().render("@|" + match.getColor() + 
                                    " " +  v.getTest()  + "|@").toString()));
                    break;
                } else if (v.getType().equalsIgnoreCase("endsWith") && val.endsWith(v.getTest())) {
                    match = v;
                    // The value is cut at the last occurrence of the test, which is the suffix,
                    // and the coloured test is appended in its place.
                    decoratedVal = val.substring(0,val.lastIndexOf(v.getTest())) +
                            Ansi.ansi().render("@|" + match.getColor() + 
                                    " " +  v.getTest()  + "|@").toString();
                    break;
                // do contains as last as easy to find by accident toString doesn't necessarily change on pojo content .
                // e.g. (DBEMPLOYEE.EMP_ID toString = oracle.dbtools.scriptrunner.db.DBEMPLOYEEPK@fa2294)
                } else if (v.getType().equalsIgnoreCase("contains") && val.contains(v.getTest())) {
                    match = v;
                    // A contains rule colours every occurrence of the test, not just the first.
                    decoratedVal = val.replace(v.getTest(),
                            Ansi.ansi().render("@|" + match.getColor() + 
                                    " " +  v.getTest()  + "|@").toString());
                    break;
                }
            }
        }
        // no highlight matched: render any ANSI markup already present in the value
        if(match == null &&  val !=null && val.indexOf("@|") >= 0 && val.indexOf("|@") >0 ) {
            // When no rule matches, markup already inside the value is still rendered.
            decoratedVal = Ansi.ansi().render(val).toString();
        }
        String s = null;
        if (isNumber) {
            // Padding uses the raw value's length. For example, width 5 and "42" gives 4 spaces
            // before the number.
            s = String.join("", Collections.nCopies(width - val.length() + 1, " ")) + decoratedVal;
        } else {
            // Non-numbers are left-aligned: the value comes first, then the padding.
            s = decoratedVal + String.join("", Collections.nCopies(width - val.length() + 1, " "));
        }

        out.write(s);
    }
    
}
