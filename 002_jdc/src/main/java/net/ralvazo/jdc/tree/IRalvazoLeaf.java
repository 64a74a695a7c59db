package net.ralvazo.jdc.tree;

/**
 * Marker interface for leaf-like RalvazoNodes.
 */
public interface IRalvazoLeaf
{
}
