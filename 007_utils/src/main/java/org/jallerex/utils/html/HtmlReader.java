package org.jallerex.utils.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;

import org.jallerex.utils.io.CountingReader;

/**
 * A simple HTML parser. 
 */
public class HtmlReader {
    /**
     * Always the same object as counringReader; reads go through it so its position counts every
     * character taken.
     */
    protected Reader reader;
    protected CountingReader counringReader;
    /**
     * Value to be read or -1 if there is end of file.
     */
    private int ch;

    /**
     * Offset of ch in the input, as counted by counringReader.
     */
    private long position;


    protected boolean isEnd(){
            // Only the end once the look-ahead buffer is drained, because lookAhead stops
            // buffering at end of input.
            return lookAheadBuffer.isEmpty() ? (ch==-1) : false;
        }
    
    /**
     * @param reader
     *            HTML text.
     * @throws IOException
     */
    public HtmlReader(Reader reader) throws IOException {
        counringReader = new CountingReader(reader);
        this.reader = counringReader;
        // Loads the first character so ch and position are valid before the first token is read.
        nextChar();
    }

    /**
     * @param text
     *            HTML text.
     * @throws IOException
     */
    public HtmlReader(String text) throws IOException {
        this(new StringReader(text));
    }

    /** A record in a look ahead buffer. */
    private class LookAheadItem{
        public int ch;
        public long position;

        public LookAheadItem(int ch, long position) {
            super();
            this.ch = ch;
            this.position = position;
        }
    }

    /**
     * The buffer contains characters and corresponding position to be read.
     */
    protected LinkedList<LookAheadItem> lookAheadBuffer = new LinkedList<LookAheadItem>();

    /**
     * Return a character from the look ahead buffer. If the buffer is to short,
     * it loads more characters from the reader.
     * @return The character <em>distance</em> characters from the beginning,
     *         or -1 at end of input.
     */
    protected int lookAhead(int distance) throws IOException {
        //read buffer if sufficient length is not available
        while(lookAheadBuffer.size() < distance) {
            // Taken before read() so it is the offset of the character about to be read.
            long pos = counringReader.getPosition();
            int ch = reader.read();
            // End of input is never buffered, so the buffer holds only real characters and may
            // stay shorter than distance.
            if (ch == -1) {
                //at end of buffer
                return -1;
            }
            lookAheadBuffer.addLast(new LookAheadItem(ch, pos));
        }
        // distance must be at least 1; 0 would ask for index -1.
        return lookAheadBuffer.get(distance-1).ch;
    }

    /** Check whether a character is a white space. */
    protected static boolean isSpace(int ch){
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
    }

    /** Check whether a character is a legal tag character.*/
    protected static boolean isTagChar(int ch){
        return(ch >= 'a' && ch <= 'z')
        || (ch >= 'A' && ch <= 'Z')
        || (ch >= '0' && ch <= '9')
        || (ch == '-');
    }

    /** Load next character from text input together with its position. */
    protected void nextChar() throws IOException {
        // Buffered characters must be used before reading on, or characters already peeked would
        // be skipped.
        if (!lookAheadBuffer.isEmpty()) {
            LookAheadItem head = lookAheadBuffer.removeFirst();
            position = head.position;
            ch = head.ch;
        } else {
            position = counringReader.getPosition();
            ch = reader.read();
        }
    }

    /** @return Next character to be read. */
    public int toBeRead() {
        return ch;
    }

    /** Load n next character from text input. */
    protected void nextChars(int n) throws IOException {
        for(int i = 0; i < n; i++)
            nextChar();
    }

    /**
     * Move to first non white character or end of file.
     * @return True if at least one white character has been skipped.
     */
    protected boolean skipWhite(StringBuffer space)throws IOException{
        // A null space discards the skipped characters.
        if (!isEnd() && isSpace(ch)) {
            while(!isEnd() && isSpace(ch)) {
                if (space != null) space.append((char)ch);
                nextChar();
            }
            return true;
        }
        return false;
    }

    /** @return Current position. */
    public long getPosition() { return position; }

    /**
     * Read a tag.
     * <pre>
     * token ::= H-ENTITY | H-TAG
     * H-ENTITY ::= "&" (H-ALNUM+ | "#" H-DIGIT+) ";"
     * H-TAG ::= H-DECL | H-COMMENT | START-TAG | END-TAG | EMPTY-TAG 
     * H-COMMENT ::= "<!--" .* "-->"
     * H-DECL ::= "<!" [^\>]* ">"  
     * START-TAG ::= "<" label (S attribute)* ">"  
     * END-TAG ::= "</" label ">"  
     * EMPTY-TAG ::= "<" label (S attribute)* "/>"  
     * attribute ::= label S? "=" S? attr-value | label 
     * H-STRING ::= "\"" attr-value "\""  
     * attr-value ::= [^\"\']* | "\'" [^\"\']* "\'"
     * label ::= H-ALNUM+ 
     * H-ALNUM ::= A-Z | a-z
     * H-DIGIT ::= 0-9
     * S ::= H-SPACE+ 
     * H-SPACE ::= #9 | #10 | #13 | #32
     * </pre>
     * @return New token.
     */
    protected HtmlToken readTag() throws IOException {
        // Expects ch to be '<'; tag and declaration positions point at it.
        long start = position;
        nextChar();
        // Whitespace after '<' is allowed, as in "< b>".
        skipWhite(null);
        int l1 = lookAhead(1);
        if (ch == '!' && l1 == '-' && lookAhead(2) == '-') {
            // A comment's position is that of '!', not '<'.
            start = position;
            StringBuffer buf = new StringBuffer();
            //skip <!--
            nextChars(3);
            // "<!---->" gives an empty comment; without a closing "-->" the rest of the input
            // becomes the comment.
            while(!isEnd()
                    && (ch != '-' || lookAhead(1) != '-' || lookAhead(2) != '>')
                    ) {
                buf.append((char)ch);
                nextChar();
            }
            //skip -->
            nextChars(3);
            return new HtmlComment(start, buf.toString());
        } else if (ch == '!' && (Character.isLetter((char)l1) || Character.isWhitespace((char)l1))){
            nextChar();
            skipWhite(null);
            StringBuffer buf = new StringBuffer();
            while(!isEnd() && ch != '>') {
                buf.append((char)ch);
                nextChar();
            }
            if (ch == '>') nextChar();
            return new HtmlDeclaration(start, buf.toString());
        }
        // A '/' right after '<' marks an end tag such as "</b>".
        boolean ending = false;
        if (ch == '/') {
            ending = true; nextChar();
        }
        StringBuffer tagName=new StringBuffer();
        // The name may come out empty, as for "<>".
        while(!isEnd() && isTagChar(ch)) {
            tagName.append((char)ch);
            nextChar();
        }
        // read attributes
        ArrayList<HtmlAttribute> attributes = new ArrayList<HtmlAttribute>();
        boolean emptySlash = false;
        // Characters that cannot start a name, such as a stray '=' or a quote, are skipped.
        while(!isEnd() && ch != '>'){
            while(!isEnd() && ch != '>' && !isTagChar(ch) && ch != '/')
                nextChar();
            if (ch == '/') {
                // Any later attribute clears this, so only a '/' just before '>' marks an empty
                // tag.
                emptySlash = true;
                nextChar();
            } else {
                //read attribute
                emptySlash = false;
                if (!isEnd() && isTagChar(ch)) {
                    StringBuffer name = new StringBuffer();
                    StringBuffer value = new StringBuffer();
                    while(!isEnd() && isTagChar(ch)) {
                        name.append((char)ch);
                        nextChar();
                    }
                    skipWhite(null);
                    // The attribute's position is that of '=' or the character after the name and
                    // its whitespace, not the start of the name.
                    long kp = position;
                    if (!isEnd() && ch == '=') {
                        nextChar();
                        skipWhite(null);
                        boolean quote = false, squote=false;
                        if (!isEnd() && ch == '\"') {
                            quote=true;
                            nextChar();
                        } else if (!isEnd() && ch == '\'') {
                            squote=true;
                            nextChar();
                        }
                        //read attribute value
                        long kv = position;
                        // Unquoted values end at whitespace or a quote; a double-quoted value ends
                        // at '"', a single-quoted one at '\''; '>' ends any value, even inside
                        // quotes.
                        while(!isEnd()
                                && (quote || squote || !isSpace(ch))
                                && (squote || ch != '\"')
                                && (quote  || ch != '\'')
                                && ch != '>'
                                ){
                            value.append((char)ch);
                            nextChar();
                        }
                        //skip " or '
                        if (!isEnd() && (ch == '\"' || ch == '\'')) nextChar();
                        attributes.add(new HtmlAttribute(name.toString(), kp,
                                new HtmlAttributeValue(value.toString(), kv)));
                    } else
                        attributes.add(new HtmlAttribute(name.toString(), kp));
                }
            }
        } 
        // At end of input the tag is returned without its '>'.
        if (!isEnd() && ch == '>'){
            nextChar();
        }
        return new HtmlTag(start, tagName.toString(),
                ending, emptySlash, attributes);
    }


    /**
     * True for '&' then '#' or a letter, then letters or digits up to ';'. The scan buffers the
     * whole run; at end of input -1 turns into a non-letter character, which ends it with false.
     */
    private boolean isEntityRef() throws IOException {
        if (ch != '&' || (lookAhead(1) != '#' && !Character.isLetter((char)lookAhead(1))))
            return false;
        int i = 2;
        while(true) {
            if (lookAhead(i) == ';') return true;
            if (!Character.isLetterOrDigit((char)lookAhead(i))) return false;
            i++;
        }
    }

    /**
     * space holds whitespace already consumed and starts the text. Stops at '<', and at '&' only
     * when something is already collected, so "a & b" gives "a " and then "& b".
     */
    protected HtmlText readText(long start, StringBuffer space)throws IOException{
        StringBuffer buf = new StringBuffer();
        buf.append(space.toString());
        while(!isEnd() && ch != '<' && (buf.length() == 0 ||ch != '&')) {
            buf.append((char)ch);
            nextChar();
        }
        return new HtmlText(start, buf.toString());
    }

    /** @return Next token of document. */
    public HtmlToken nextToken() throws IOException {
        StringBuffer space = new StringBuffer();
        // Taken before the whitespace is skipped, so a text token starts at its leading
        // whitespace.
        long start = getPosition();
        skipWhite(space);
        // Null marks the end of the document.
        if (isEnd()) return null;
        if (ch == '<') {
            // Whitespace before a tag or entity becomes its own text token; the tag is read on the
            // next call.
            if (space.length() > 0)
                return readText(start, space);
            else
                return readTag();
        } else if (isEntityRef()) {
            if (space.length() > 0)
                return readText(start, space);
            else
                return readEntityRef();
        } else 
            return readText(start, space);
    }

    /**
     * Called only after isEntityRef, so ch is '&' and a ';' follows.
     */
    private HtmlToken readEntityRef() throws IOException {
        long start = position;
        // Holds the name without '&' and ';', such as "amp" for "&amp;" or "#38" for "&#38;".
        StringBuffer text=new StringBuffer();
        nextChar();
        while(ch == '#' || Character.isLetterOrDigit((char)ch)) {
            text.append((char)ch);
            nextChar();
        }
        // Skips the ';' that isEntityRef found.
        nextChar();
        return new HtmlEntity(start, text.toString());
    }

    /** Close HTML source. */
    public void close() throws IOException {
        reader.close();
    }
}
