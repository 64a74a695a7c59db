/*
 * Extends FileCacheBase with an error creator that writes a failed item as an HTML fragment, with
 * the message as a heading and the stack trace preformatted.
 */
package org.jallerex.utils.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;

public abstract class HtmlCacheBase extends FileCacheBase
{
	public static final FileCacheBase.CacheItemErrorCreator HTML_ERROR_CREATOR = new FileCacheBase.CacheItemErrorCreator()
	{
		public void createItem(Throwable e, IOutputStreamFactory factory) throws IOException
		{
			OutputStream stream = factory.createFile("-");
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StringUtils.UTF8));
			// String.valueOf turns a null message into the text "null"; escaping both parts keeps
			// characters such as < from being read as markup.
			writer.println("<h1>" + XmlWriter.xmlEscape(String.valueOf(e.getMessage())) + "</h1>");
			writer.println("<pre>");
			writer.print(XmlWriter.xmlEscape(StringUtils.getStackTrace(e)));
			writer.println("</pre>");
			writer.flush();
			factory.closeStream(stream);
		}
	};
}
