/*
 * Links to a target object, either given directly or named by an id. Id-based references add
 * themselves to a collection so that a later update pass can resolve them.
 */
package org.jallerex.richDoc.model;

import org.jallerex.utils.lang.Serializer;

public class ElementReference {

  protected String targetId;
  private Object target;

  public ElementReference() {}
  public ElementReference(String targetId, ElementReferences references) {
    this.targetId = targetId;
    references.add(this);
  }

  public ElementReference(Object target) {
    this.target = target;
  }


  public void update(Serializer serializer) {
    // A null id clears the target without querying the serializer.
    this.target = (targetId != null) ? serializer.getObject(targetId) : null;
  }

  public String getId() {
    return this.targetId;
  }
  public Object getTarget() {
    return this.target;
  }

  public void setTarget(Object target) {
    this.target = target;
  }
}
