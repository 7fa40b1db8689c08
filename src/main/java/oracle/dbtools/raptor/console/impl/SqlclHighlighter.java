/*
 * Colors command-line input for a JLine LineReader. The highlight call splits the buffer into
 * lexer tokens and maps each token to an InputType. Each type is styled from settings kept as
 * reader variables, and search-match, active-region and error marks are then laid over the result.
 * Each setting is stored under a key made of a prefix plus type.toString(). A type with no setting
 * of its own falls back to the DEFAULT type's setting. A reader must be attached with reader(...)
 * before any other call, because every lookup and update goes through that reader's variables.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.raptor.console.HighlighterService;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;

import org.jline.reader.Highlighter;
import org.jline.reader.LineReader;
import org.jline.reader.impl.ReaderUtils;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;
import org.jline.utils.WCWidth;

public class SqlclHighlighter implements Highlighter, HighlighterService {

	/**
	 * Reader variable that turns syntax coloring on. When it is absent, isEnabled treats it as
	 * false.
	 */
	public static final String SYNTAX_HIGHLIGHTING_ENABLED = "syntax-highlighting-enabled";

	/**
	 * Key prefixes for per-type style settings. The full variable key is the prefix followed by
	 * the InputType's toString().
	 */
	public static final String FOREGROUND_COLOR="hightlight-foreground-color-";
	public static final String BACKGROUND_COLOR="hightlight-background-color-";
	public static final String BOLD="hightlight-bold-";
	public static final String UNDERLINE="hightlight-underline-";
	public static final String INVERSE="hightlight-inverse-";
	
	/**
	 * Stays null until reader(...) is called. Every getter, setter and highlight path dereferences
	 * it.
	 */
	private LineReader reader;
    private Pattern errorPattern;
    /**
     * A value of -1 disables the single-character error mark, because the overlay loop index never
     * goes below zero.
     */
    private int errorIndex = -1;
    

    /**
     * Returns this so calls can be chained. The reset() call wipes any style settings already
     * stored in that reader and restores the built-in defaults.
     */
    public SqlclHighlighter reader(LineReader reader){
        this.reader = reader;
        // Initialise the highlighter when the reader is set
        reset();
        return this;
    }
   
    public void setErrorPattern(Pattern errorPattern) {
		this.errorPattern = errorPattern;
	}

	public void setErrorIndex(int errorIndex) {
		this.errorIndex = errorIndex;
	}

	/**
	 * The coloring comes only from the stored settings. The overlay step then reads the search
	 * term and region from the attached reader field, not from the parameter.
	 */
	public AttributedString highlight(LineReader reader, String buffer) {
		AttributedString attribString;
		if (isEnabled()) {
			attribString = highlightSyntax(buffer);
		} else {
			// If we are not highlighting anything, we default to a basic attribute string
			attribString = new AttributedString(buffer);
		}
		// These highlights take priority
		String search = reader.getSearchTerm();
        // Because && binds tighter than ||, this reads as "non-empty search term, or an active
        // region".
        if (search != null && search.length() > 0
                        || reader.getRegionActive() != LineReader.RegionType.NONE) {
			attribString = overlayHighlightSearchOrActiveRegion(buffer, attribString);
        }
		return attribString;
	}
	
	// Styles the whole text with the style configured for the given type
	public String styleText(InputType type, String text){
		AttributedStyle style = getStyleFor(type);
		AttributedStringBuilder sb = new AttributedStringBuilder();
		return sb.append(text, style).toAnsi();
	}

	/**
	 * Works like highlight but without search, region or error overlays. It returns ANSI escape
	 * text instead of an AttributedString.
	 */
	public String highlightText(String text) {
		AttributedString attribString;
		if (isEnabled()) {
			attribString = highlightSyntax(text);
		} else {
			// If we are not highlighting anything, we default to a basic attribute string
			attribString = new AttributedString(text);
		}
		return attribString.toAnsi();
	}

	public boolean isEnabled() {
		return ReaderUtils.getBoolean(reader, SYNTAX_HIGHLIGHTING_ENABLED, false);
	}

	public void setEnabled(boolean newValue) {
		reader.setVariable(SYNTAX_HIGHLIGHTING_ENABLED, newValue);
	}

	public TerminalColor getForegroundColor(InputType type) {
		return getTerminalColor(FOREGROUND_COLOR, type);
	}
	
	public TerminalColor getBackgroundColor(InputType type) {
		return getTerminalColor(BACKGROUND_COLOR, type);
	}
	
	/**
	 * getFlag already falls back to DEFAULT, so the result is false only when neither this type
	 * nor DEFAULT has a Boolean stored.
	 */
	public boolean isBold(InputType type) {
		Boolean flag = getFlag(BOLD, type);
		return flag != null?flag.booleanValue():false;
	}
	
	public boolean isUnderline(InputType type) {
		Boolean flag = getFlag(UNDERLINE, type);
		return flag!=null?flag.booleanValue():false;
	}
	
	public boolean isInverse(InputType type) {
		Boolean flag = getFlag(INVERSE, type);
		return flag!=null?flag.booleanValue():false;
	}
	
	public void setForegroundColor(InputType type, TerminalColor color) {
		setTerminalColor(FOREGROUND_COLOR, type, color);
	}
	
	public void setBackgroundColor(InputType type, TerminalColor color) {
		setTerminalColor(BACKGROUND_COLOR, type, color);
	}

	
	public void setBold(InputType type, boolean bold) {
		setFlag(BOLD, type, bold);
	}
	
	public void setUnderline(InputType type, boolean underline) {
		setFlag(UNDERLINE, type, underline);
	}
	
	public void setInverse(InputType type, boolean inverse) {
		setFlag(INVERSE, type, inverse);
	}
	
	/**
	 * KEYWORD's default is an explicit cyan foreground. Every other type loses its own entry and
	 * so inherits DEFAULT's color.
	 */
	public void resetForegroundColor(InputType type) {
		switch(type) {
			case KEYWORD:
				setForegroundColor(InputType.KEYWORD, TerminalColor.CYAN);
				break;
			default:
				clearVariable(FOREGROUND_COLOR, type);
				break;
		}
		
	}
	
	public void resetBackgroundColor(InputType type) {
		clearVariable(BACKGROUND_COLOR, type);
	}
	
	public void resetBold(InputType type) {
		clearVariable(BOLD, type);
	}
	
	public void resetUnderline(InputType type) {
		clearVariable(UNDERLINE, type);
	}
	
	public void resetInverse(InputType type) {
		clearVariable(INVERSE, type);
	}
	
	public void reset(InputType type) {
		resetForegroundColor(type);
		resetBackgroundColor(type);
		resetBold(type);
		resetUnderline(type);
		resetInverse(type);
	}
	
	/**
	 * After this, KEYWORD keeps only its cyan foreground, and each of the other six listed types
	 * has no stored settings.
	 */
	public void reset() {
		reset(InputType.DEFAULT);
		reset(InputType.COMMENT);
		reset(InputType.STRING);
		reset(InputType.NUMBER);
		reset(InputType.PUNCTUATION);
		reset(InputType.KEYWORD);
		reset(InputType.IDENTIFIER);
	}
	
	/**
	 * The last statement parsed from the whole buffer decides, for every token, whether an
	 * identifier may count as a keyword. Tokens are appended in order, each with a single style.
	 */
	private AttributedString highlightSyntax(String buffer) {
		AttributedStringBuilder sb = new AttributedStringBuilder();
		SqlEarley earley = SqlEarley.getInstance();
		// Keys of the parser's symbol index. isSymbol looks words up in this set to recognize
		// keywords.
		Set<String> symbols = earley.symbolIndexes.keySet(); // the set of symbols in Earley
		ISQLCommand cmd = ParseUtil.parseLast(buffer);
		SQLCommand.StmtType stmtType = cmd != null? cmd.getStmtType(): SQLCommand.StmtType.G_C_UNKNOWN;
		List<LexerToken> tokens = ParseUtil.tokenize(buffer); // Tokenize the buffer
		// For now we simply tokenize and color
		int numTokens = tokens.size();
		for(int t=0;t<numTokens;t++) {
			final AttributedStyle style;
			LexerToken token = tokens.get(t);
			// Tokens next to a path separator or colon get the plain default style rather than a
			// type style.
			boolean isPathComponent = isFilePathComponent(tokens, t);
			if (!isPathComponent) {
				// Only tokens that are not part of a path are highlighted
				InputType type = getInputType(symbols, stmtType, token);
				style = getStyleFor(type);
			} else {
				// Reset to default
				style = AttributedStyle.DEFAULT;
			}
			sb.append(token.content, style);
		}
		return sb.toAttributedString();
	}

	/**
	 * Builds a copy of the buffer in which each character keeps its base style and gains overlay
	 * attributes. These are underline for the first match of the search term, inverse for the
	 * active region and inverse for errorIndex. Example: searching "from" in "select * from t"
	 * gives indexOf 9, so characters 9 to 12 are underlined.
	 */
	private AttributedString overlayHighlightSearchOrActiveRegion(String buffer, AttributedString baseAttribString) {
		AttributedStringBuilder sb = new AttributedStringBuilder();
		int underlineStart = -1;
		int underlineEnd = -1;
		int negativeStart = -1;
		int negativeEnd = -1;
		String search = reader.getSearchTerm();
		if (search != null && search.length() > 0) {
			underlineStart = buffer.indexOf(search);
			if (underlineStart >= 0) {
				// End positions are inclusive, so 4 characters starting at 9 end at 12.
				underlineEnd = underlineStart + search.length() - 1;
			}
		}
		if (reader.getRegionActive() != LineReader.RegionType.NONE) {
			negativeStart = reader.getRegionMark();
			negativeEnd = reader.getBuffer().cursor();
			// Mark and cursor can be on either side of each other, so they are swapped to keep
			// start <= end.
			if (negativeStart > negativeEnd) {
				int x = negativeEnd;
				negativeEnd = negativeStart;
				negativeStart = x;
			}
			if (reader.getRegionActive() == LineReader.RegionType.LINE) {
				// For a LINE region, start moves back to just after the previous newline and end
				// moves forward to just before the next one. This covers whole lines.
				while (negativeStart > 0 && reader.getBuffer().atChar(negativeStart - 1) != '\n') {
					negativeStart--;
				}
				while (negativeEnd < reader.getBuffer().length() - 1 && reader.getBuffer().atChar(negativeEnd + 1) != '\n') {
					negativeEnd++;
				}
			}
		}
		AttributedStyle overlayStyle = new AttributedStyle();
		for (int i = 0; i < buffer.length(); i++) {
			if (i == underlineStart) {
				overlayStyle = overlayStyle.underline();
			}
			if (i == negativeStart) {
				overlayStyle = overlayStyle.inverse();
			}
			// The error mark switches inverse on here and off again at the end of this same
			// iteration, so only one character is marked.
			if (i == errorIndex) {
				overlayStyle = overlayStyle.inverse();
			}
			// Combine the style of the overlay with the base attribute string
			AttributedStyle baseStyle = baseAttribString.styleAt(i);
			// Style and mask bits are ORed, so the overlay can add attributes to the base style
			// but never clear any.
			AttributedStyle style = new AttributedStyle(baseStyle.getStyle() | overlayStyle.getStyle(), baseStyle.getMask() | overlayStyle.getMask());
			sb.style(style);
			char c = buffer.charAt(i);
			// Tab and newline are copied as they are so the layout is kept.
			if (c == '\t' || c == '\n') {
				sb.append(c);
			} else if (c < 32) {
				sb.style(AttributedStyle::inverseNeg)
						.append('^')
						.append((char) (c + 64))
						.style(AttributedStyle::inverseNeg);
			} else {
				// Characters whose reported width is zero or negative are left out of the output.
				int w = WCWidth.wcwidth(c);
				if (w > 0) {
					sb.append(c);
				}
			}
			if (i == underlineEnd) {
				overlayStyle = overlayStyle.underlineOff();
			}
			if (i == negativeEnd) {
				overlayStyle = overlayStyle.inverseOff();
			}
			if (i == errorIndex) {
				overlayStyle = overlayStyle.inverseOff();
			}
		}
		// The pattern is matched against the text already built, including any caret expansions,
		// and each match is inverted.
		if (errorPattern != null) {
			sb.styleMatches(errorPattern, AttributedStyle.INVERSE);
		}
		return sb.toAttributedString();
	}

	
	/**
	 * Double-quoted tokens are colored as identifiers, while single- and back-quoted ones are
	 * colored as strings. Identifiers are checked further for keywords, and any token type not
	 * listed gets DEFAULT.
	 */
	private InputType getInputType(Set<String> symbols, SQLCommand.StmtType stmtType, LexerToken token) {
		InputType highlightType;
		switch (token.type) {
			case COMMENT:
			case LINE_COMMENT:
				highlightType = InputType.COMMENT;
				break;
			case QUOTED_STRING:
				highlightType = InputType.STRING;
				break;
			case DQUOTED_STRING:
				highlightType = InputType.IDENTIFIER;
				break;
			case BQUOTED_STRING:
				highlightType = InputType.STRING;
				break;
			case DIGITS:
				highlightType = InputType.NUMBER;
				break;
			case OPERATION:
				highlightType = InputType.PUNCTUATION;
				break;
			case IDENTIFIER:
				highlightType = getKeywordOrIdentifier(symbols, stmtType, token.content);
				break;
			default:
				highlightType = InputType.DEFAULT;
				break;
		}
		return highlightType;
	}
	
	/*
	 * Keywords are only recognised in SQL, PL/SQL, SQL*Plus and user defined commands; everything else is an identifier.
	 */
	private InputType getKeywordOrIdentifier(Set<String> symbols, SQLCommand.StmtType stmtType, String content) {
		// Outside the four statement types below, no word is ever a keyword.
		InputType type = InputType.IDENTIFIER;
		switch (stmtType) {
			case G_C_SQL:
			case G_C_PLSQL:
			case G_C_SQLPLUS:
			case G_C_USERDEFINED:
				if (isSymbol(symbols, content)) {
					type = InputType.KEYWORD;
				}
				break; // We default to IDENTIFIER
			default:
				break; // We default to IDENTIFIER
		}
		return type;
	}

	/**
	 * Example: "select" is looked up as "'SELECT'". A one-character word is never a keyword
	 * because of the length test.
	 */
	private boolean isSymbol(Set<String> symbols, String content) {
		// Earley symbols are quoted and upper case
		return content.length() > 1 && symbols.contains("'" +content.toUpperCase() + "'");
	}

	/*
	 * A token is treated as part of a file path when it is next to a file separator or a colon.
	 */
	private boolean isFilePathComponent(List<LexerToken> tokens, int t) {
		// File.separator depends on the platform: "/" on Unix-like systems and "\" on Windows. The
		// colon is checked on every platform.
		boolean result = false;
		if (t > 0) {
			// Don't allow highlighting just after the / of a path
			String leftToken = tokens.get(t-1).content;
			result = File.separator.equals(leftToken) || ":".equals(leftToken);
		}
		if (!result && t < tokens.size()-1) {
			// Don't allow highlighting just before the / of a path
			String rightToken = tokens.get(t+1).content;
			result = File.separator.equals(rightToken) || ":".equals(rightToken);
		}
		return result;
	}

	
	/**
	 * Recursion goes at most one level, since DEFAULT ends the fallback. A stored value that is
	 * not a TerminalColor is ignored as if absent.
	 */
	private TerminalColor getTerminalColor(String keyPrefix, InputType type) {
		Object colorRep = reader.getVariable(keyPrefix + type.toString());
		if (colorRep != null && colorRep instanceof TerminalColor) {
			return (TerminalColor) colorRep;
		} else if (type != InputType.DEFAULT) {
			return getTerminalColor(keyPrefix, InputType.DEFAULT);
		}
		return null;
	}
	
	/**
	 * Follows the same fallback as getTerminalColor. A non-Boolean value is ignored, and null
	 * means neither the type nor DEFAULT has a flag.
	 */
	private Boolean getFlag(String keyPrefix, InputType type) {
		Object flagRep = reader.getVariable(keyPrefix + type.toString());
		if (flagRep != null && flagRep instanceof Boolean) {
			return (Boolean) flagRep;
		} else if (type != InputType.DEFAULT) {
			return getFlag(keyPrefix, InputType.DEFAULT);
		}
		return null;
	}
	
	private void clearVariable(String keyPrefix, InputType type) {
		// Removing the key makes later lookups for this type fall back to DEFAULT.
		reader.getVariables().remove(keyPrefix + type.toString());
	}
	
	private void setTerminalColor(String keyPrefix, InputType type, TerminalColor color) {
		// A null color is rejected at once. Clearing is done through the reset methods instead.
		if (color == null) {
			throw new NullPointerException();
		}
		reader.setVariable(keyPrefix + type.toString(), color);
	}
	
	private void setFlag(String keyPrefix, InputType type, boolean flag) {
		reader.setVariable(keyPrefix + type.toString(), flag);
	}

	/**
	 * Starts from the default style. A null setting leaves an attribute untouched, while an
	 * explicit false flag actively turns it off.
	 */
	private AttributedStyle getStyleFor(InputType type) {
		AttributedStyle style = AttributedStyle.DEFAULT;
		TerminalColor foregroundColor = getTerminalColor(FOREGROUND_COLOR, type);
		if (foregroundColor != null) {
			style = style.foreground(getColorCode(foregroundColor));
		}
		TerminalColor backgroundColor = getTerminalColor(BACKGROUND_COLOR, type);
		if (backgroundColor != null) {
			style = style.background(getColorCode(backgroundColor));
		}
		Boolean bold = getFlag(BOLD, type);
		if (bold != null) {
			if (bold.booleanValue()) {
				style = style.bold();
			} else {
				style = style.boldOff();
			}
		}
		Boolean underline = getFlag(UNDERLINE, type);
		if (underline != null) {
			if (underline.booleanValue()) {
				style = style.underline();
			} else {
				style = style.underlineOff();
			}
		}
		Boolean inverse = getFlag(INVERSE, type);
		if (inverse != null) {
			if (inverse.booleanValue()) {
				style = style.inverse();
			} else {
				style = style.inverseOff();
			}
		}
		return style;
	}
	
	/**
	 * Colors not listed here come out as black.
	 */
	private int getColorCode(TerminalColor color) {
		switch(color) {
			case RED:
				return AttributedStyle.RED;
			case BLUE:
				return AttributedStyle.BLUE;
			case BLACK:
				return AttributedStyle.BLACK;
			case CYAN:
				return AttributedStyle.CYAN;
			case GREEN:
				return AttributedStyle.GREEN;
			case MAGENTA:
				return AttributedStyle.MAGENTA;
			case WHITE:
				return AttributedStyle.WHITE;
			case YELLOW:
				return AttributedStyle.YELLOW;
			default:
				return AttributedStyle.BLACK;
		}
	}
}
