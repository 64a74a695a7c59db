package org.jallerex.richDoc.io.imPort.latex;

/**
 * The text of a \verb|...| macro, taken literally.
 */
public class VerbToken implements Token
{
    private String text;

    public VerbToken(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public String toString()
    {
        return "\\verb|" + text + "|";
    }
}
