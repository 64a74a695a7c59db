/*
 * Holds the raw body of a verbatim-style environment together with its name; toString wraps the
 * text back in \begin{name} and \end{name}.
 */
package org.jallerex.richDoc.io.imPort.latex;

public class VerbatimToken implements Token
{
    private String text;
    private String name;
    
    public VerbatimToken(String name, String text)
    {
        this.name = name;
        this.text = text;
    }

    public final String getText()
    {
        return text;
    }
    
    public final String getName()
    {
        return name;
    }
    
    public String toString()
    {
        return "\\begin{"+name+"}"+text+"\\end{"+name+"}";
    }
}
