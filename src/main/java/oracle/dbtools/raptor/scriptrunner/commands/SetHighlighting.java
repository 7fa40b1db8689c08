/*
 * Lets the user turn console syntax highlighting on or off and change per-type colours and text
 * attributes on the HighlighterService held by the ConsoleService. handleEvent decides what to do
 * from the token count: three tokens set the global state, four reset one type, and five change
 * one attribute of one type. handleShow lists the current settings. getStoreCommand writes them
 * back as SET HIGHLIGHTING lines in the same syntax that handleEvent parses. Type and colour words
 * are matched to enum names by upper-casing them.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HighlighterService;
import oracle.dbtools.raptor.console.HighlighterService.InputType;
import oracle.dbtools.raptor.console.HighlighterService.TerminalColor;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * Highlighting related commands
 */
public class SetHighlighting extends CommandListener implements IShowCommand, IStoreCommand {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        // Both services are looked up before the prefix test, so the context must supply the
        // console service even for text that will not match.
        HighlighterService highlighterService = consoleService.getHighlighterService();

        // Spaces are stripped and case is ignored, so "SET HIGHLI on" and "set highlighting on"
        // both pass; any text starting with sethighli matches.
        if(cmd.getSql().trim().toLowerCase().replaceAll(" ", "").startsWith("sethighlighting") ||
              cmd.getSql().trim().toLowerCase().replaceAll(" ", "").startsWith("sethighli")) {
            // The original text is split on whitespace; "set highlighting on" gives parts[2] =
            // "on".
            String[] parts = cmd.getSQLOrig().split("\\s+");
            // Token counts outside three to five fall through every branch and are still reported
            // as handled with no message.
            if(parts.length == 3) {
                // on and off toggle highlighting as a whole, while reset calls the service's
                // no-argument reset.
                if("on".equals(parts[2].toLowerCase())) {
                   highlighterService.setEnabled(true);
                }else if("off".equals(parts[2].toLowerCase())) {
                    highlighterService.setEnabled(false);
                }else if("reset".equals(parts[2].toLowerCase())) {
                    highlighterService.reset();
                }else {
                    ctx.write("Highlighting: unrecognized option '" + parts[2] + "'\n");
                }
            } else if (parts.length == 4) {
                // SET HIGHLIGHTING <type> RESET
                InputType type = getInputType(parts[2].toUpperCase());
                // A null here means parts[2] is not an InputType name in any case.
                if(type != null) {
                    // Four tokens only allow "set highlighting <type> reset", which is passed to
                    // the per-type reset.
                    if("reset".equals(parts[3].toLowerCase())) {
                        highlighterService.reset(type);
                    } else {
                        ctx.write("Highlighting: unrecognized option '" + parts[3] + "'\n");
                    }
                } else {
                    ctx.write("Highlighting: unrecognized syntax type '" + parts[2] + "'\n");
                }

            } else if (parts.length == 5) {
                // SET HIGHLIGHTING <type> FOREGROUND|BACKGROUND <color>|RESET
                // SET HIGHLIGHTING <type> BOLD|ULINE|INVERSE ON|OFF|RESET
                InputType type = getInputType(parts[2].toUpperCase());
                // Five tokens: parts[3] picks the property (foreground, background, bold, uline or
                // inverse) and parts[4] picks its value or reset.
                if(type != null) {
                    // For "set highlighting <type> foreground red", parts[4] is upper-cased to RED
                    // before the enum lookup.
                    if("foreground".equals(parts[3].toLowerCase())) {
                        // SET HIGHLIGHTING <type> FOREGROUND RESET
                        if("reset".equals(parts[4].toLowerCase())) {
                            highlighterService.resetForegroundColor(type);
                        } else {
                            // SET HIGHLIGHTING <type> FOREGROUND <color>
                            TerminalColor color = getColor(parts[4].toUpperCase());
                            // An unknown colour name is reported and changes nothing.
                            if(color != null) {
                                highlighterService.setForegroundColor(type, color);
                            } else {
                                ctx.write("Highlighting: unrecognized color '" + parts[4] + "'\n");
                            }
                        }
                    } else if("background".equals(parts[3].toLowerCase())) {
                        // SET HIGHLIGHTING <type> BACKGROUND RESET
                        if("reset".equals(parts[4].toLowerCase())) {
                            highlighterService.resetBackgroundColor(type);
                        } else {
                            // SET HIGHLIGHTING <type> BACKGROUND <color>
                            TerminalColor color = getColor(parts[4].toUpperCase());
                            if(color != null) {
                                highlighterService.setBackgroundColor(type, color);
                            } else {
                                ctx.write("Highlighting: unrecognized color '" + parts[4] + "'\n");
                            }
                        }                    
                    } else if("bold".equals(parts[3].toLowerCase())) {
                        // SET HIGHLIGHTING <type> BOLD RESET
                        if("reset".equals(parts[4].toLowerCase())) {
                            // bold, uline and inverse all accept the same three values: reset, on
                            // and off.
                            highlighterService.resetBold(type);
                        } else if("on".equals(parts[4].toLowerCase())) {
                            // SET HIGHLIGHTING <type> BOLD ON
                            highlighterService.setBold(type, true);
                        } else if("off".equals(parts[4].toLowerCase())) {
                            // SET HIGHLIGHTING <type> BOLD OFF
                            highlighterService.setBold(type, false);
                        } else {
                            ctx.write("Highlighting: unrecognized option '" + parts[4] + "'\n");
                        }                    
                    } else if("uline".equals(parts[3].toLowerCase())) {
                        // SET HIGHLIGHTING <type> ULINE RESET
                        if("reset".equals(parts[4].toLowerCase())) {
                            highlighterService.resetUnderline(type);
                        } else if("on".equals(parts[4].toLowerCase())) {
                            // SET HIGHLIGHTING <type> ULINE ON
                            highlighterService.setUnderline(type, true);
                        } else if("off".equals(parts[4].toLowerCase())) {
                            // SET HIGHLIGHTING <type> ULINE OFF
                            highlighterService.setUnderline(type, false);
                        } else {
                            ctx.write("Highlighting: unrecognized option '" + parts[4] + "'\n");
                        }                    
                    } else if("inverse".equals(parts[3].toLowerCase())) {
                        // SET HIGHLIGHTING <type> INVERSE RESET
                        if("reset".equals(parts[4].toLowerCase())) {
                            highlighterService.resetInverse(type);
                        } else if("on".equals(parts[4].toLowerCase())) {
                            // SET HIGHLIGHTING <type> INVERSE ON
                            highlighterService.setInverse(type, true);
                        } else if("off".equals(parts[4].toLowerCase())) {
                            // SET HIGHLIGHTING <type> INVERSE OFF
                            highlighterService.setInverse(type, false);
                        } else {
                            ctx.write("Highlighting: unrecognized option '" + parts[4] + "'\n");
                        }                    
                    } else {
                        ctx.write("Highlighting: unrecognized property '" + parts[3] + "'\n");
                    }
                    
                } else {
                    ctx.write("Highlighting: unrecognized syntax type '" + parts[2] + "'\n");
                }
            }
            // Every matched command returns true, whether or not an error message was written.
            return true;
        }

        return false;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public String[] getShowAliases() {
        // Both the short and the full spelling are accepted by SHOW.
        return new String[] {"highli", "highlighting"};
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        HighlighterService hlt = consoleService.getHighlighterService();
        // The per-type lines are printed only when highlighting is enabled.
        ctx.write("HIGHLIGHTING: " + (hlt.isEnabled()?"on":"off") + "\n");
        if(hlt.isEnabled()) {
            // One line is printed per InputType in enum order; a null colour prints as "default",
            // and bold, underline and inverse are printed only when set.
            for(InputType type:InputType.values()) {
                TerminalColor foreground = hlt.getForegroundColor(type);
                TerminalColor background = hlt.getBackgroundColor(type);
                boolean bold = hlt.isBold(type);
                boolean underline = hlt.isUnderline(type);
                boolean inverse = hlt.isInverse(type);
                StringBuilder sb = new StringBuilder();
                // For example, a line reads tab, the type name, ": ", then "\t foreground
                // default\t background default", and a tab plus " bold" if bold is set.
                sb.append("\t").append(type.toString()).append(": ");
                sb.append("\t").append(" foreground ").append((foreground!=null?foreground.toString().toLowerCase():"default"));
                sb.append("\t").append(" background ").append((background!=null?background.toString().toLowerCase():"default"));
                if(bold){
                    sb.append("\t").append(" bold");
                }
                if(underline){
                    sb.append("\t").append(" underline");
                }
                if(inverse){
                    sb.append("\t").append(" inverse");
                }
                sb.append('\n');
                ctx.write(sb.toString());
            }
        }
        return true;
    }

    @Override
    public boolean needsDatabase() { return false; }

    @Override
    public boolean inShowAll() { return true; }

    @Override
    public String getStoreCommand(ScriptRunnerContext ctx) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        HighlighterService hlt = consoleService.getHighlighterService();
        StringBuilder sb = new StringBuilder();
        // The on/off line always comes first, so the lines after it are applied after the global
        // state has been set.
        sb.append("set highlighting ").append((hlt.isEnabled()?"on":"off")).append('\n');
        // Type and colour names are lower-cased here, and handleEvent upper-cases them again, so
        // the lines can be parsed back.
        for(InputType type:InputType.values()) {
            TerminalColor foreground = hlt.getForegroundColor(type);
            TerminalColor background = hlt.getBackgroundColor(type);
            boolean bold = hlt.isBold(type);
            boolean underline = hlt.isUnderline(type);
            boolean inverse = hlt.isInverse(type);        
            // Only non-null colours and true flags are written; settings that are null or false
            // produce no line.
            if(foreground!=null) {
                // SET HIGHLIGHTING <type> FOREGROUND <color>
                sb.append("set highlighting ").append(type.toString().toLowerCase()).append(" foreground ").append(foreground.toString().toLowerCase()).append('\n');
            }
            if(background!=null) {
                // SET HIGHLIGHTING <type> BACKGROUND <color>
                sb.append("set highlighting ").append(type.toString().toLowerCase()).append(" background ").append(background.toString().toLowerCase()).append('\n');
            }
            if(bold){
                // SET HIGHLIGHTING <type> BOLD ON
                sb.append("set highlighting ").append(type.toString().toLowerCase()).append(" bold on").append('\n');
            }
            if(underline){
                // SET HIGHLIGHTING <type> ULINE ON
                sb.append("set highlighting ").append(type.toString().toLowerCase()).append(" uline on").append('\n');
            }
            if(inverse){
                // SET HIGHLIGHTING <type> INVERSE ON
                sb.append("set highlighting ").append(type.toString().toLowerCase()).append(" inverse on").append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Maps a word to an InputType, returning null instead of throwing: valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for a null one.
     */
    private InputType getInputType(String arg) {
        InputType result = null;
        try {
            result = InputType.valueOf(arg);    
        } catch(IllegalArgumentException ex){
            // ignore
        } catch(NullPointerException ex2){
            // ignore
        }

        // Callers treat null as an unknown type and report it.
        return result;
    }

    /**
     * Same lookup pattern as getInputType but for TerminalColor; the argument must already be
     * upper-cased to match the constant names.
     */
    private TerminalColor getColor(String arg) {
        TerminalColor result = null;
        try {
            result = TerminalColor.valueOf(arg);    
        } catch(IllegalArgumentException ex){
            // ignore
        } catch(NullPointerException ex2){
            // ignore
        }

        return result;
    }
}
