package org.jallerex.pdfReader.colorSpace;

import java.awt.Color;

import org.jallerex.pdfReader.PdfStringConstant;

/**
 * This class is used to represent Indexed Color Space
 */
public class IndexedColorSpace implements IColorSpace
{
	private Object hostSpace;
	private int hival;
	private byte[] data;

	public IndexedColorSpace(Object[] array)
	{
		hostSpace = array[1];
		hival = (Integer) array[2];
		data = ((PdfStringConstant)array[3]).getData();
		// pad the lookup table with trailing zeros to (hival + 1) * cc bytes
		int cc = 3;
		int requiredLength = (hival + 1) * cc;
		if (data.length < requiredLength)
		{
			byte[] fillData = new byte[requiredLength];
			System.arraycopy(data, 0, fillData, 0, data.length);
			data = fillData;
		}
	}

	public Color getColor(byte b)
	{
		int x = (b & 0xff) * 3;
		return new Color(data[x] & 0xff, data[x + 1] & 0xff, data[x + 2] & 0xff);
	}
}
