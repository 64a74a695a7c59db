package org.jallerex.utils.html;

/**HTML token read from document(file).
 */
public abstract class HtmlToken {
    /**
     * Offset of the token's first character, as counted by the reader.
     */
    private long position;

    
    public HtmlToken(long position) {
        this.position = position;
    }

    /** Return position in the document(file) of the token. */
    public long getPosition() { return position; }
    
}
