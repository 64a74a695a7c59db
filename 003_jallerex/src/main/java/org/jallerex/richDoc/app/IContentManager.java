/*
 * An empty interface with no members, so implementing it adds no behavior.
 */
package org.jallerex.richDoc.app;

public interface IContentManager
{
}
