/*
 * Collects references made during loading so they can be resolved together once every object is
 * known. update asks each reference, in insertion order, to look up its target through the
 * serializer.
 */
package org.jallerex.richDoc.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.jallerex.utils.lang.Serializer;

public class ElementReferences implements Iterable<ElementReference> {

  private ArrayList<ElementReference> references = new ArrayList<ElementReference>();

  public void add(ElementReference reference) {
    this.references.add(reference);
  }

  public void update(Serializer serializer) {
    for (ElementReference r: references) {
      r.update(serializer);
    }
  }
  @Override
  public Iterator<ElementReference> iterator() {
    return references.iterator();
  }

}
