package org.jallerex.utils.jnlpSafe;

import java.awt.datatransfer.Transferable;
import java.net.URL;

/**
 * Access to code base and clipboard that callers use the same way whether or not access control is
 * active.
 */
public interface IJnlpManager
{
	/**
	 * returns the code base
	 */
	URL getCodeBase();

	/**
	 * returns the cookies code base for the given <code>name</code>
	 */
	URL getCookiesCodeBase(String name);

	/**
	 * gets current clipboard contents
	 */
	Transferable getClipboardContents();
	
	/**
	 * sets clipboard contents
	 */	
	void setClipboardContents(Transferable contents);

}
