/*
 * Common view of domains and records as persistent members of the bibliography tree that each have
 * a parent.
 */
package org.jallerex.richDoc.bibliography;

import org.jallerex.utils.db.IDObject;

public interface BibEntity extends IDObject
{
    public BibDomain getParent();
    public void destroy();
    public void removeFromParent();
}
