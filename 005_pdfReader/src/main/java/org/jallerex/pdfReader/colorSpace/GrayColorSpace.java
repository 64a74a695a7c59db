package org.jallerex.pdfReader.colorSpace;

/**
 * This class is used to represent Device Gray Color Space.
 */
public class GrayColorSpace implements IColorSpace
{
}
