/*
 * Receives notice when a bibliography entity is added to or removed from a domain, or when it
 * changes.
 */
package org.jallerex.richDoc.bibliography;

public interface BibDatabaseListener
{
    void entityAdded(BibDomain domain, int index, BibEntity entity);
    void entityRemoved(BibDomain domain, int index, BibEntity entity);
    void entityChanged(BibEntity entity);
}
