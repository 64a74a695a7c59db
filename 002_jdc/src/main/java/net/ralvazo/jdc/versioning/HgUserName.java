/*
 * Supplies the identity passed to hg commit -u, kept as text in jdc/hg/userName.txt under the user
 * home. Unless askAlways is set, a stored value is returned at once. Otherwise the user is
 * prompted with the stored value or a default built from the USERNAME and COMPUTERNAME variables.
 * The answer is converted to ASCII and saved before it is returned, and IOException is rethrown
 * unchecked.
 */
package net.ralvazo.jdc.versioning;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import org.jallerex.richDoc.io.imPort.latex.CharacterTranslator;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.swing.MySwingUtils;

public class HgUserName
{
	public static String getHgUserName(Component comp)
	{
		return getHgUserName(comp, false);
	}

	public static String getHgUserName(Component comp, boolean askAlways)
	{
		try
		{
			File f = getFile();
			if (f.isFile() && !askAlways)
				return IOUtils.loadTextFile(f);
			String defaultUserName = System.getenv("USERNAME") + " <" + System.getenv("USERNAME") + "@"
					+ System.getenv("COMPUTERNAME") + ">";
			String value = MySwingUtils.askForString(comp, "Your user identity", "hguser",
					f.isFile() ? IOUtils.loadTextFile(f) : defaultUserName);
			// With askAlways, cancelling returns null and leaves the file as it was; otherwise the
			// default is saved and returned.
			if (value == null && askAlways)
				return null;
			if (value == null)
				value = defaultUserName;
			value = CharacterTranslator.getInstance().toAscii(value);
			IOUtils.mkdirs(f);
			IOUtils.saveTextFile(f, value);
			return value;
		}
		catch (IOException e)
		{
			throw Exceptions.wrap(e);
		}
	}

	private static File getFile()
	{
		return new File(IOUtils.getUserHome(), "jdc/hg/userName.txt");
	}
}
