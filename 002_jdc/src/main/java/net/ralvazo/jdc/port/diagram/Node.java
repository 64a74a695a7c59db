/*
 * Declares an empty class with no fields or methods.
 */
package net.ralvazo.jdc.port.diagram;

public class Node
{
}
