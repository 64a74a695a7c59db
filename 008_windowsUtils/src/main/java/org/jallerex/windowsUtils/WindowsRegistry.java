/*
 * Reads string and integer registry values through native methods, and uses two string reads to
 * find the program registered to open a file extension. One shared instance is exposed, and class
 * initialization forces the native library to load before any native method can run.
 */
package org.jallerex.windowsUtils;

import java.io.File;

import org.jallerex.utils.lang.StringUtils;

public class WindowsRegistry
{
	private static final WindowsRegistry instance = new WindowsRegistry();
	static
	{
		WindowsUtils.load();
	}

	public static WindowsRegistry getInstance()
	{
		return instance;
	}

	public static final int HKEY_CLASSES_ROOT      = 0x80000000;
	public static final int HKEY_CURRENT_USER      = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE     = 0x80000002;
	public static final int HKEY_USERS             = 0x80000003;
	public static final int HKEY_PERFORMANCE_DATA  = 0x80000004;
	public static final int HKEY_PERFORMANCE_TEXT  = 0x80000050;
	public static final int HKEY_PERFORMANCE_NLSTEXT = 0x80000060;
	public static final int HKEY_CURRENT_CONFIG    = 0x80000005;
	public static final int HKEY_DYN_DATA          = 0x80000006;
	
	public native String getRegString(int base, String path, String key);
	public native int getRegInt(int base, String path, String key);
	public native String getRegString(int base, String path, String key, String defaultValue);
	public native int getRegInt(int base, String path, String key, int defaultValue);

	public File getDefaultApplication(String ext)
	{
		// The extension key's default value (empty value name) gives a file type name, whose
		// Shell\Open\Command default value holds a command line.
		String baseKey = getRegString(HKEY_CLASSES_ROOT, "." + ext, "");
		String path = getRegString(HKEY_CLASSES_ROOT, baseKey + "\\Shell\\Open\\Command", "");
		path = getFirstToken(path);
		path = StringUtils.removeQuotes(path);
		File f = new File(path);
		// Null unless the extracted path names an existing regular file.
		return f.isFile() ? f : null;
	}
	
	/**
	 * Keeps only the program part of a command line: a leading quoted part is kept with both
	 * quotes, otherwise text up to the first space; with neither, the whole string returns.
	 */
	private String getFirstToken(String s)
	{
		int x;
		if (s.startsWith("\""))
		{
			x = s.indexOf('"', 2);
			// Step past the closing quote so substring keeps it.
			if (x != -1)
				x ++;
		}
		else
		{
			x = s.indexOf(' ');
		}
		if (x != -1)
			s = s.substring(0, x);
		return s;
	}
}
