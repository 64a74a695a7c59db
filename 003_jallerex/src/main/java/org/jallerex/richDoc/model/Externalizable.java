/*
 * Style elements that can be externalized against a given document.
 */
package org.jallerex.richDoc.model;

public interface Externalizable extends IStyleElement {

  void externalize(Document d);

}
