/*
 * Registration action chosen on the first wizard page, and it steers the later page order.
 */
package dyn.ralvazo.client.reg;

public enum RegAction
    {
    NEW,
    IMPORT,
    UPDATE,
    CANCEL
    }
