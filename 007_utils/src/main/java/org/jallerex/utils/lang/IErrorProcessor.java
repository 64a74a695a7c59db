/*
 * Collects error and warning messages given as plain strings.
 */
package org.jallerex.utils.lang;

public interface IErrorProcessor
{
    public void addError(String error);

    public void addWarning(String warning);
}
