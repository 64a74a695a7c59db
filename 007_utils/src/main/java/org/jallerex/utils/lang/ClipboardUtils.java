/*
 * Reads text from the clipboard by picking a data flavor whose MIME type starts with a given
 * prefix and whose representation class is String.
 */
package org.jallerex.utils.lang;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardUtils
{
	public static String getText(Transferable content, String mimeType, DataFlavor[] flavors) throws UnsupportedFlavorException, IOException
	{
		for (DataFlavor flavor : flavors)
		{
			if (flavor.getMimeType().startsWith(mimeType) && flavor.getRepresentationClass() == String.class)
			{
				return ( String ) content.getTransferData(flavor);
			}
		}
		
		return null;
	}
	

	public static synchronized String getText()
	{
		Clipboard   clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable content = clip.getContents(null);
		if (content == null)
			return null;
		DataFlavor[] flavors = content.getTransferDataFlavors();
		  
		try
		{
			// A Java String on the clipboard is offered under this MIME type. Any failure while
			// reading ends in null, and no matching flavor also returns null.
			return getText(content, "application/x-java-serialized-object", flavors);
		}
		catch (Exception e)
		{}

		return null;
	}

}
