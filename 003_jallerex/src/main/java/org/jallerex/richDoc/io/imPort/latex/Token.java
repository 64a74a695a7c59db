/*
 * Empty marker interface giving tokens a common type; it declares no methods.
 */
package org.jallerex.richDoc.io.imPort.latex;

public interface Token {
}
