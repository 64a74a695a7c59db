/*
 * Checked exception for configuration load failures, keeping the underlying cause.
 */
package org.jallerex.utils.lang;

public class ConfigException extends Exception
{
    public ConfigException(String message, Exception inner)
    {
        super(message, inner);
    }
}
