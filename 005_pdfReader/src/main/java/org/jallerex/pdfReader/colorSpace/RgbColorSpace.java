/*
 * Empty IColorSpace implementation with no data or behaviour of its own.
 */
package org.jallerex.pdfReader.colorSpace;

public class RgbColorSpace implements IColorSpace
{
}
