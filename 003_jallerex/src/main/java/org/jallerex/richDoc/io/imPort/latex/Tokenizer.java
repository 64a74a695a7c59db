/*
 * Splits LaTeX source from a Reader into tokens with a hand-written state machine that examines
 * one current character at a time. The constructor loads the first character and then the first
 * token. After that, getToken hands out the buffered token and scans the next one, while peekToken
 * only returns it. Characters come from a small look-ahead queue before the underlying reader, so
 * the \begin handling can test for verbatim environment names without consuming them. A line
 * counter, updated for each delivered character, backs getPosition.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jallerex.utils.io.CountingReader;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;

public class Tokenizer
{
    public static enum State
    {
        START,
        SPACE,
        WORD,
        NUMBER,
        NEWLINE,
        DOLLAR,
        MACRO_ARGUMENT,
        PARA,
        BACKSLASH,
        COMMENT,
        MACRO,
        VERBATIM,
        VERB
    };
    

    
    /**
     * Environment names whose body is captured raw as a single VerbatimToken instead of being
     * tokenized.
     */
    private static final HashSet<String> verbatimEnvironments = CollectionUtils.constructHashSet("verbatim","htmlonly");
    
    private State state = State.START;
    
    private CountingReader reader;
    
    private Token token;
    /**
     * The current character: already read but not yet consumed, or -1 at end of input.
     */
    private int ch;
    private String name; 
    int position = 0;
    /**
     * Incremented for every newline delivered, so the first line is 1.
     */
    int line = 1;

    private boolean reportComments;

    
    public Tokenizer(Reader reader, String name, boolean reportComments) throws IOException
    {
        this.reportComments = reportComments;
        this.reader = new CountingReader(reader);
        // Order matters here: ch must hold the first character before nextToken runs, and
        // nextToken fills the one-token look-ahead.
        nextChar();
        token = nextToken();
        this.name = name;
    }
    
    public boolean isMacroTokenizer()
    {
        return reader.getInner() instanceof StringReader;
    }

    
    public boolean isReportingComments()
    {
        return reportComments;
    }


    public String toString()
    {
        return name;
    }

    @SuppressWarnings("fallthrough")
    private Token nextToken() throws IOException
    {
        StringBuffer macroName = null;
        StringBuffer tokenBuffer = null;
        int endVerbatimIndex = 0;
        String endVerbatim = null;
        String verbatimName = null;
        int tokenStart = -1;

    	state = State.START;
    	boolean alt = false;
        while(true)
        {
        	switch(state)
        	{
        		case START:
        		    switch(ch)
        		    {
        		    case -1:
        		        return null;
        		    case ' ' :
        		    case '\t':
        		    case 0x1a: // DOS Ctrl + Z
        		        state = State.SPACE;
        		        break;
        		    case '\n':
        		        state = State.NEWLINE;
        		        break;
        		    case '$' :
        		        state = State.DOLLAR;
        		        break;
        		    case '#' :
        		        // A macro parameter such as #2; the digits that follow are collected in
        		        // MACRO_ARGUMENT.
        		        tokenBuffer = new StringBuffer();
        		        state = State.MACRO_ARGUMENT;
        		        break;
        		    case '{' :
        		        nextChar();
        		        return new BeginGroupToken();
        		    case '&' :
        		    case '_' :
                    case '^' :
                        SpecialCharacterToken specialCharacterToken = new SpecialCharacterToken("" + (char)ch);
                        nextChar();
                        return specialCharacterToken;
        		    case '}' :
        		        nextChar();
                        return new EndGroupToken();
        		    case '~' :
        		        nextChar();
        		        // A tie becomes a SpaceToken built with false, unlike the true used for
        		        // ordinary whitespace.
        		        return new SpaceToken(false);
        		    case '\\':
        		        state = State.BACKSLASH;
        		        break;
        		    case '%':
        		        // The comment range starts at the percent sign, taken as the reader
        		        // position minus one.
        		        tokenStart = (int) (reader.getPosition() - 1);
        		        state = State.COMMENT;
        		        break;
        		    default:
        		        tokenStart = (int) (reader.getPosition() - 1);
        		        tokenBuffer = new StringBuffer();
        		        tokenBuffer.append((char)ch);
        		        // Any non-letter reaching this point, such as a digit or punctuation,
        		        // becomes a one-character word, so "42" yields the words "4" and "2".
        		        if(!isTokenChar()) {
        		            nextChar();
        		            return new WordToken(tokenBuffer.toString(), 
        		                    new IntRange(tokenStart, (int) (reader.getPosition() - 1)));
        		        }
        		        state = Character.isLetter((char)ch) ? State.WORD : State.NUMBER;
        		    }        		        
                    break;
                case MACRO_ARGUMENT:
                    if(Character.isDigit((char)ch)) { tokenBuffer.append((char)ch); }
                    else return new MacroArgumentToken(tokenBuffer.length() > 0 ? Integer.parseInt(tokenBuffer.toString())-1 : 0);
                    break;
        		case WORD:
        		    if (!isTokenChar()) {
        		        // The range runs from the first letter to the offset of the first
        		        // character after the word; for example, "ab" at offset 0 gives 0 to 2.
        		        return new WordToken(tokenBuffer.toString(), 
                              new IntRange(tokenStart, (int) (reader.getPosition() - 1)));
        		    }
        		    tokenBuffer.append((char)ch);
        		    break;
        		case NUMBER:
        		    if (!Character.isDigit((char)ch) && ch != '.') {
        		        return new WordToken(tokenBuffer.toString(), 
        		                new IntRange(tokenStart, (int) (reader.getPosition() - 1)));
        		    }
                    tokenBuffer.append((char)ch);
        		    break;
        		case SPACE:
        		    // A run of spaces and tabs containing at most one newline collapses into one
        		    // SpaceToken, and the character that ends the run stays in ch.
        		    if(ch == '\n')
        		    {
        		        state = State.NEWLINE;
        		    }
        		    else if(ch != ' ' && ch != '\t')
        		    {
        		        state = State.START;
        		        return new SpaceToken(true);
        		    }
        		    break;
        		case NEWLINE:
        		    if(ch == ' ' || ch == '\t')
        		    {
        		        state = State.SPACE;
        		    }
        		    else if(ch == '\n')
        		    {
        		        // Only two newlines in a row start a paragraph break; spaces between them,
        		        // as in "\n \n", send the run back through SPACE and yield only a
        		        // SpaceToken.
        		        state = State.PARA;
        		    }
        		    else
                    {
                        state = State.START;
                        return new SpaceToken(true);
                    }        		    
        		    break;
        		case PARA:
        		    // Further newlines are swallowed, so three or more count as one ParaToken.
        		    if(ch != '\n')
        		    {
        		        state = State.START;
        		        return new ParaToken();
        		    }
        		    break;
        		case COMMENT:
        		    // The newline is consumed with the comment: explicitly when reporting,
        		    // otherwise by the nextChar at the bottom of the loop. An unreported comment
        		    // produces no token, and scanning continues in START.
        		    if(ch == '\n' || ch == -1)
        		    {
        		        state = State.START;
        		        if(reportComments)
        		        {
        		            CommentToken commentToken = new CommentToken(new IntRange(tokenStart, (int) (reader.getPosition()-1)));
        		            if(ch != -1) { nextChar(); }
        		            return commentToken;
        		        }
        		    }
        		    break;
        		case DOLLAR:
        		    // Two dollars in a row give "$$"; otherwise the non-dollar character stays in
        		    // ch.
        		    if(ch == '$')
        		    {
        		        nextChar();
                        return new SpecialCharacterToken("$$");
        		    }
        		    else
        		    {
        		        return new SpecialCharacterToken("$");
        		    }
        		case BACKSLASH:
        		    if(Character.isLetter((char)ch))
        		    {
        		        state = State.MACRO;
        		        macroName = new StringBuffer(""+(char)ch);
        		        // Minus two, so the macro range includes the backslash before the first
        		        // letter.
        		        tokenStart = (int) (reader.getPosition() - 2);
        		    }
        		    else
        		    {
        		        state = State.START;
        		        // A backslash before a non-letter gives a control symbol such as "\%"; a
        		        // star right after it is consumed and marks the token with alt.
        		        String tokenText = "\\" + (ch == '\n' ? ' ' : (char)ch);	// newlines are escaped using spaces
                        nextChar();
                        if(ch == '*')
                        {
                            alt = true;
                            nextChar();
                        }
                        SpecialCharacterToken specialCharacterToken = new SpecialCharacterToken(tokenText, alt);
                        return specialCharacterToken;
        		    }
        		    break;
        		case MACRO:
        		    if(Character.isLetter((char)ch))
        		    {
        		        macroName.append((char)ch);
        		    }
        		    else
        		    {
        		        // A star ends the name, sets alt and is consumed, and the next non-letter
        		        // then finishes the token.
        		        if(ch == '*')
        		        {
        		            alt = true;
        		        }
        		        else
        		        {
        		            // Only the pipe is recognized as the \verb delimiter; for example,
        		            // \verb|a b| yields a VerbToken with "a b".
        		            if(macroName.toString().equals("verb") && ch == '|')
        		            {
        		                state = State.VERB;
        		                tokenBuffer = new StringBuffer();
        		                break;
        		            }
	        		        // The macro range ends at the offset of the character after the name
	        		        // or star, computed before any look-ahead or skipping.
	        		        int end = (int) reader.getPosition() - 1;
       		        		if(macroName.toString().equals("begin") && ch == '{')
        		        	{
        		        		for(String verbatim : verbatimEnvironments)
        		        		{
        		        			// follows compares from ch without consuming, so a
        		        			// non-matching name leaves the input untouched. skip then
        		        			// consumes the brace and the name, and the closing brace is
        		        			// consumed by the nextChar at the bottom.
        		        			if(follows("{"+verbatim+"}"))
        		        			{
        		        				verbatimName = verbatim;
        		        				skip("{"+verbatim);
        		        				endVerbatim = "\\end{"+verbatim+"}";
        		        				state = State.VERBATIM;
        		                        tokenBuffer = new StringBuffer();
        		        				break;
        		        			}
        		        		}
        		        		// a non-verbatim \begin is reported as an ordinary macro
        		        		if(state == State.VERBATIM)
        		        		{
                                    break;
        		        		}
        		        	}
        		            state = State.START;
        		            MacroToken macroToken = new MacroToken(macroName.toString(), alt, new IntRange(tokenStart, end));
        		            // Only a single blank is dropped, so further blanks still form a
        		            // SpaceToken.
        		            if (ch==' ' || ch=='\t') nextChar(); // ignore one space
        		            return macroToken;
        		        }
        		    }
        		    break;
        		case VERBATIM:
        		    // The body is buffered together with the end marker, which is matched
        		    // incrementally: a mismatch restarts matching at 1 when the character is a
        		    // backslash, else at 0. The marker is cut from the tail on return, and at end
        		    // of input whatever was collected is returned.
        		    if(ch != -1)
        		    {
        		        tokenBuffer.append((char)ch);
        		    }
                    if(ch == endVerbatim.charAt(endVerbatimIndex))
        		    {
        		        endVerbatimIndex++;
        		    }
        		    else
        		    {
        		        endVerbatimIndex = ch == endVerbatim.charAt(0) ? 1 : 0;
        		    }
                    if(ch != -1 && endVerbatimIndex != endVerbatim.length()) { break; }
                    if(ch != -1) { nextChar(); }
        		    return new VerbatimToken(verbatimName, StringUtils.removeTail(tokenBuffer.toString(), endVerbatim));
                case VERB:
                    if(ch == -1 || ch == '|')
        		    {
        		        if(ch == '|') { nextChar(); }
        		        return new VerbToken(tokenBuffer.toString());
        		    }
        		    tokenBuffer.append((char)ch);
                    break;
        	}
        	
            nextChar();
		}
    }

    
    private boolean isTokenChar()
    {
        return Character.isLetter((char)ch);
    }

	
    private void nextChar() throws IOException
    {
        ch = getChar();
        
        if(ch == '\n')
        {
            line++;
        }
        if(ch != -1)
        {
            position++;
        }
    }

    
    /**
     * Characters read ahead by follows but not yet delivered; getChar drains this queue before
     * reading from the reader again.
     */
    private LinkedList<Character> lookAhead = new LinkedList<Character>(); 



	
	/**
	 * Distance 0 is the current character, and distance n is the n-th character after it, read and
	 * queued as needed. End of input returns -1 without queuing anything.
	 */
	private int lookAhead(int distance) throws IOException
	{
		if(distance == 0)
		{
			return ch;
		}
		while(lookAhead.size() < distance)
		{
			int c = readChar();
			if(c == -1)
			{
				return -1;
			}
			lookAhead.addLast((char)c);
		}
		return lookAhead.get(distance-1);
	}
	
	
	/**
	 * Consumes characters while they match text; on a mismatch it stops with the matched prefix
	 * already consumed and returns false.
	 */
	private boolean skip(String text) throws IOException
	{
		for(int i = 0; i < text.length(); i++)
		{
			if(ch != text.charAt(i))
			{
				return false;
			}
			nextChar();
		}
		return true;
	}
	
	
	private boolean follows(String text) throws IOException
	{
		for(int i = 0; i < text.length(); i++)
		{
			int a = lookAhead(i);
			if(a != text.charAt(i))
			{
				return false;
			}
		}
		return true;
	}
	
	
	private int getChar() throws IOException
	{
		if(!lookAhead.isEmpty())
		{
			return lookAhead.removeFirst();
		}
		else
		{
			return readChar();
		}
	}
	
	private int readChar() throws IOException
	{
	    return reader.read();
	}
    
	
	/**
	 * Returns the buffered token and scans the next one; null means the input is exhausted.
	 */
	public Token getToken() throws IOException
	{
		Token t = token;
		token = nextToken();
		return t;
	}
	
	public Token peekToken()
	{
		return token;
	}
	
	public String getPosition()
	{
		// The line is that of the current character, which lies past the token already read ahead.
		return name+":"+line;
	}
	
	public void close() throws IOException
	{
	    reader.close();
	}

	
}
