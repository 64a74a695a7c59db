package org.jallerex.pdfReader.colorSpace;

/**
 * This class is used to represent Colour Spaces
 */
public interface IColorSpace
{
}
