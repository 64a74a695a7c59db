package org.jallerex.utils.lang;

/**
 * An exception class indicating that a value has been set more than once.
 * 
 */
public class SingularityException extends Exception {
}
