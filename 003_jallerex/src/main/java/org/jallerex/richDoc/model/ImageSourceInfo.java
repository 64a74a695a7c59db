package org.jallerex.richDoc.model;

import java.io.IOException;

import org.jallerex.utils.xml.IElementHandler;

/**
 * Where the data of an inline bitmap comes from; stored as a "sourceInfo" element whose "type"
 * names the {@link BitmapSourceType}.
 */
public abstract class ImageSourceInfo
{
	public abstract BitmapSourceType getType();

	/**
	 * Returns the image bytes, or null when the source cannot supply them.
	 */
	public abstract byte[] createImageData() throws IOException;

	public abstract IElementHandler createXmlHandler();

	public abstract void writeXml(WriteXmlContext context, String id);
}
