/*
 * Paragraph break token that prints as two newlines.
 */
package org.jallerex.richDoc.io.imPort.latex;

public class ParaToken implements Token {
    public String toString() {
        return "\n\n";
    }
}
