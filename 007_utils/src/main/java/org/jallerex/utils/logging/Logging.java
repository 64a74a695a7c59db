package org.jallerex.utils.logging;

/**
 * Where CmdLineLogSpecs sends log output; none attaches no handler.
 */
public enum Logging
{
    none, file, console
}
