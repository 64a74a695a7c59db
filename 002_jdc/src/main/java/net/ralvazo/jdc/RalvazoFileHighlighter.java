/*
 * Colors Ralvazo text line by line, using the cursor helpers inherited from Highlighter.
 * parseInner classifies each line by its start: the first line may be a title beginning with "*:",
 * a line beginning with ":::" is doc text, "::" begins a doc comment, and anything else is data.
 * Within data, a single ":" turns the rest of the line into a comment and "::" turns it into a doc
 * comment. Within a doc comment, ":::" switches to doc text. Each parse method returns after its
 * line so the loop can classify the next one.
 */
package net.ralvazo.jdc;

import java.awt.Color;

import net.ralvazo.jdc.port.docSystem.DocSystemCommands;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.misc.textEditor.AttributeFlag;
import org.jallerex.utils.misc.textEditor.BasicAttribute;
import org.jallerex.utils.misc.textEditor.TextEditorModel;
import org.jallerex.utils.misc.textEditor.highlight.Highlighter;

/**
 * Syntax highlighter for Ralvazo files.
 */
public class RalvazoFileHighlighter extends Highlighter
{
    private static BasicAttribute TITLE_ATTRIBUTES = new BasicAttribute(Color.BLUE, 
                                                                        AttributeFlag.Bold);
    private static BasicAttribute COMMENT_ATTRIBUTES = new BasicAttribute(new Color(0,128,0));
    private static BasicAttribute DATA_ATTRIBUTES = new BasicAttribute(new Color(0,0,128));
    private static BasicAttribute DOC_COMMENT_ATTRIBUTES = new BasicAttribute(new Color(0,128,128));
    private static BasicAttribute DOC_COMMAND_ATTRIBUTES = new BasicAttribute(new Color(128,0,128), 
                                                                              AttributeFlag.Bold);
    private static BasicAttribute DOC_ATTRIBUTES = new BasicAttribute(new Color(128,0,0));
    
    
    @Override
    public void parseInner(TextEditorModel model)
    {
        skipWhite();
        // Only the first line after the leading whitespace can be a title.
        boolean first = true;
        while (!end())
        {
            if (first && follows("*:"))
                parseTitle();
            else if (follows(":::"))
                parseDoc();
            else if (follows("::"))
                parseDocComment();
            else
                parseNormalLine();
            
            first = false;
        }
    }

    private void parseTitle()
    {
        int start = offset;
        skipLine();
        addAttribute(start, offset, TITLE_ATTRIBUTES);
    }

    private void parseDoc()
    {
        int start = offset;
        skip(":::");
        skipSpaces();
        // nw marks where the command token begins, after the spaces.
        int nw = offset;
        String token = skipToken();
        if (token != null)
        {
            // The first command or section title that prefixes the token wins. For example, token
            // "sectionA" with a title "section" gets command style on "section" and doc color on
            // the rest. If no title matches, start stays at the line start and the token keeps the
            // doc color.
            for (String t : CollectionUtils.concatenatedCollectionIterable(
                DocSystemCommands.getInstance().getCommandTitles().keySet(),
                DocSystemCommands.getInstance().getSectionTitles().keySet()))
            {
                if (token.startsWith(t))
                {
                    addAttribute(start, nw, DOC_ATTRIBUTES);
                    addAttribute(nw, nw + t.length(), DOC_COMMAND_ATTRIBUTES);
                    start = nw + t.length();
                    break;
                }
            }
        }
        // bs marks a pending backslash, so the character after it, such as an escaped %, is passed
        // over.
        boolean bs = false;
        while (!end() && !follows("\n"))
        {
            char c = next();
            if (bs)
            {
                bs = false;
                continue;
            }
            if (c == '\\')
            {
                bs = true;
                continue;
            }
            if (c == '%' && !bs)
            {
                //parse comment
                addAttribute(start, offset-1, DOC_ATTRIBUTES);
                // The comment range starts at the % itself, which next has already consumed.
                start = offset-1;
                skipLine();
                addAttribute(start, offset, COMMENT_ATTRIBUTES);
                return;
            }
        }
        addAttribute(start, offset, DOC_ATTRIBUTES);        
        skip("\n");
    }

    private void parseNormalLine()
    {
        int start = offset;
        while (!end() && !follows("\n"))
        {
            // "::" is tested before ":" because ":" also matches the start of "::".
            if (follows("::"))
            {
                addAttribute(start, offset, DATA_ATTRIBUTES);
                // The data range ends at "::", and the rest of the line, including any ":::" later
                // on it, is handled as a doc comment.
                parseDocComment();
                return;
            }
            
            if (follows(":"))
            {
                addAttribute(start, offset, DATA_ATTRIBUTES);
                start = offset;
                skipLine();
                addAttribute(start, offset, COMMENT_ATTRIBUTES);
                return;
            }

            next();
        }
        skip("\n");
        addAttribute(start, offset, DATA_ATTRIBUTES);
    }

    private String skipToken()
    {
        StringBuilder b = new StringBuilder();
        // Returns null when the current character is not a letter or digit, leaving offset
        // unchanged.
        if (!isTokenChar(peek()))
            return null;
        while (isTokenChar(peek()))
            b.append(next());
        return b.toString();
    }

    private boolean isTokenChar(char c)
    {
        return Character.isLetterOrDigit(c);
    }
    
    private void parseDocComment()
    {
        int start = offset;
        while (!end() && !follows("\n"))
        {
            // Text before ":::" keeps the doc-comment color, and everything from ":::" to the line
            // end becomes doc text.
            if (follows(":::"))
            {
                addAttribute(start, offset, DOC_COMMENT_ATTRIBUTES);
                start = offset;
                skipLine();
                addAttribute(start, offset, DOC_ATTRIBUTES);
                return;
            }
            
            next();
        }
        addAttribute(start, offset, DOC_COMMENT_ATTRIBUTES);
        skip("\n");
    }
}
