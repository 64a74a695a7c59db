package org.jallerex.utils.swing;

/**
 * Methods are called by a panel or hierarchy to notify about a configuration
 * change.
 */
public interface IReconfigurable
{
   /**
    * No arguments are passed, so implementers read the new configuration themselves.
    */
   public void reconfigure();
}
