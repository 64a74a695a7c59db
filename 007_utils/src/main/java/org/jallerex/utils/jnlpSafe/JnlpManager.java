/*
 * Hands out an IJnlpManager. Under access control it instantiates a named implementation class by
 * reflection through its public no-argument constructor. Otherwise it returns an anonymous
 * implementation that reaches the system clipboard through AWT and throws
 * UnsupportedOperationException for both code base methods.
 */
package org.jallerex.utils.jnlpSafe;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.security.AccessControlException;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.SystemStatus;

public class JnlpManager
{

	private final static IJnlpManager instance = null;

	public static IJnlpManager getInstance()
	{
		if (instance == null)
		{
			if (SystemStatus.isAccessControl())
			{
				try
				{
					Class<?> theClass =
						Class.forName("org.jallerex.utils.jnlp.JnlpManagerImpl");

					Constructor<?> ctor = theClass.getConstructor();

					return (IJnlpManager) ctor.newInstance();
				}
				catch (Throwable e)
				{
					// Any failure, such as the class being absent or its constructor throwing, is
					// passed to Exceptions.wrap and the result is thrown.
					throw Exceptions.wrap(e);
				}
			}
			else
			{
				return new IJnlpManager()
				{
					public URL getCodeBase()
					{
						throw new UnsupportedOperationException();
					}

					public URL getCookiesCodeBase(String name)
					{
						throw new UnsupportedOperationException();
					}

					public Transferable getClipboardContents()
					{
						return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
					}

					public void setClipboardContents(Transferable contents)
					{
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
					}
				};
			}
		}

		return instance;
	}

	public static String safeGetProperty(String string)
	{
		try
		{
			return System.getProperty(string);
		}
		catch (AccessControlException e)
		{
			return null;
		}
	}

}
