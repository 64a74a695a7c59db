/*
 * Supplies a string identifier for the implementing object.
 */
package org.jallerex.utils.lang;

public interface IdProvider
{
    public String getID();
}
