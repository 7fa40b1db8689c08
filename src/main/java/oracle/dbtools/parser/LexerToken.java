package oracle.dbtools.parser;

/**
 * One token of a text: its content, where it begins and ends (exclusive) and its kind.
 */
public class LexerToken {
    public String content;
    public int begin;
    public int end;
    public Token type;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + "[" + begin + "," + end + ")" + content;
    }
}
