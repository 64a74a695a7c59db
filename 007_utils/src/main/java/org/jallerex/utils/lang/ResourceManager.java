package org.jallerex.utils.lang;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.io.IOUtils;

/**
 * Directory-aware resource manager. This class allows code to access resources of any type (text,
 * images, etc.) in a directory-like structure, regardless of whether the packages that reference
 * these resources are in the same directory or JAR-file (or other) as where the resources are
 * stored. Furthermore, it also introduces a number of convenience callers for image icons,
 * preventing multiple loading of images. As it stands, resources are stored relative to the
 * physical packages in which the code accessing these resources resides, i.e.:
 * 
 * <pre>
 * org/example/utils/resource/Resource1
 *                            /Resource2
 * org/example/model/resource/Resource1
 * org/example/util/Resource1
 * </pre>
 * 
 * With the resource manager, if class X would like to access Resource1, it would use:
 * 
 * <pre>
 * InputStream in = ResourceManager.getInputStream(&quot;Resource1&quot;, X.class);
 * </pre>
 * 
 * And if class Y would like to access Resource1, it would use:
 * 
 * <pre>
 * InputStream in = ResourceManager.getInputStream(&quot;Resource1&quot;, Y.class);
 * </pre>
 * 
 * 
 */

public class ResourceManager {
	/**
	 * Always decodes as UTF-8, whatever the platform default. getInputStream never returns null,
	 * so the reader always wraps a stream.
	 */
	public static Reader getReader(String fileName, Class cls) {
		return new InputStreamReader(getInputStream(fileName, cls), StringUtils.UTF8);
	}

	public static String loadTextFile(String fileName, Class cls) {
		try {
			return org.jallerex.utils.io.IOUtils.loadTextFile(getReader(fileName, cls));
		} catch (IOException e) {
			// The IOException is rethrown unchecked.
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * Get the input stream for the given file, which is in the same directory as the given class
	 * cls.
	 * 
	 * @param fileName
	 *            the fileName of the file, relative to the directory of the given class.
	 * @param cls
	 *            the class' directory in which the given fileName is to be searched.
	 * @return the stream that is found at the given location.
	 */
	public static InputStream getInputStream(String fileName, Class cls) {
		// Class loader resource names are '/'-separated and relative to the classpath root.
		String name = ClassUtils.getLocalClassPath(cls) + "/" + fileName;
		InputStream stream = cls.getClassLoader().getResourceAsStream(name);
		if (stream == null) {
			// A missing resource is reported as an unchecked exception that wraps a
			// FileNotFoundException naming the full path.
			throw new RuntimeException(new FileNotFoundException(name));
		}
		return stream;
	}

	/**
	 * Safely retrieve the icon. The icon is looked up at <package>/<file>, with the package being
	 * that of the requesting class, while the file points to the image resource within that package
	 * where the icon is stored.
	 * <p>
	 * If the icon of <code>fileName</code> and <code>cls</code> is requested consecutively,
	 * soft-referenced cached icons are returned. This allows the retrieval of icons without
	 * consistently going back to the file system.
	 * 
	 * @param fileName
	 *            The file relative to the class' packages (see {@link #getIcon(String, Class)}).
	 * @param cls
	 *            a class used to identify the package in which the file should be found.
	 * @return an icon that belongs to <code>fileName</code>.
	 */
	public static Icon safeGetIcon(String fileName, Class cls) {
		// Uses the same key as getIcon, so the cached entry may be a LazyIcon. LazyIcon.resolve is
		// applied to whatever is returned.
		String name = ClassUtils.getLocalClassPath(cls) + "/" + fileName;
		HashMap<String, Icon> iconCache = getIconCache();
		Icon icon = iconCache.get(name);
		if (icon == null) {
			InputStream stream = cls.getClassLoader().getResourceAsStream(name);
			if (stream != null) {
				try {
					icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(IOUtils.loadBinaryFile(stream)));
				} catch (IOException e) {
					// Can't get icon.
					e.printStackTrace();
				}
			}
		}
		// A null icon is stored when the resource is missing or unreadable. Because get() then
		// returns null, the next call tries loading again.
		iconCache.put(name, icon);
		return LazyIcon.resolve(icon);
	}

	/**
	 * Retrieve the icon as a lazily loaded icon. The icon is looked up at <package>/<file>, with
	 * the package being that of the requesting class, while the file points to the image resource
	 * within that package where the icon is stored.
	 * <p>
	 * If the icon of <code>fileName</code> and <code>cls</code> is requested consecutively,
	 * soft-referenced cached icons are returned. This allows the retrieval of icons without
	 * consistently going back to the file system.
	 * 
	 * @param fileName
	 *            The file relative to the class' packages.
	 * @param cls
	 *            a class used to identify the package in which the file should be found.
	 * @return an icon that belongs to <code>fileName</code>.
	 */
	public static Icon getIcon(String fileName, Class cls) {
		String name = ClassUtils.getLocalClassPath(cls) + "/" + fileName;
		HashMap<String, Icon> iconCache = getIconCache();
		Icon icon = iconCache.get(name);
		if (icon == null) {
			// Only a LazyIcon is built from cls and fileName here; no image data is read at this
			// point.
			icon = new LazyIcon(cls, fileName);
			iconCache.put(name, icon);
		}
		return icon;
	}

	/**
	 * The whole map is softly referenced, so the garbage collector may clear every cached icon at
	 * once. getIconCache then starts a new, empty map.
	 */
	private static SoftReference<HashMap<String, Icon>> iconCacheRef;

	private static HashMap<String, Icon> getIconCache() {
		HashMap<String, Icon> iconCache = null;
		if (iconCacheRef != null) {
			iconCache = iconCacheRef.get();
		}
		if (iconCache == null) {
			iconCache = new HashMap<String, Icon>();
			iconCacheRef = new SoftReference<HashMap<String, Icon>>(iconCache);
		}
		return iconCache;
	}

	/**
	 * Retrieve the image found in the given fileName relative to the given class cls' local class
	 * path.
	 * 
	 * @param fileName
	 *            the fileName to be retrieved, relative to the local class path name.
	 * @param cls
	 *            the class that determines the local class path name.
	 * @return the image found at cls.getLocalClassPath()/fileName on the classpath.
	 */
	public static Image getImage(String fileName, Class cls) {
		String name = ClassUtils.getLocalClassPath(cls) + "/" + fileName;
		URL url = cls.getClassLoader().getResource(name);
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	/**
	 * Load the data of the binary file fileName relative to the local class path name of cls.
	 * 
	 * @param fileName
	 *            the file to be loaded.
	 * @param cls
	 *            the class that determines the local class path name.
	 * @return the byte array of the file cls.getLocalClassPath()/fileName.
	 * @throws RuntimeException
	 *             if an {@link IOException} occurs.
	 */
	public static byte[] getData(String fileName, Class cls) {
		String name = ClassUtils.getLocalClassPath(cls) + "/" + fileName;
		InputStream stream = cls.getClassLoader().getResourceAsStream(name);
		try {
			return IOUtils.loadBinaryFile(stream);
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * Retrieve the code base of the given class clazz. The code base is the directory or archive
	 * from which the given class is loaded.
	 * 
	 * @param clazz
	 *            the class of which the code base is to be found.
	 * @return the file path to the directory or archive the given class is loaded from.
	 */
	public static String getCodeBase(Class clazz) {
		ProtectionDomain pDomain = clazz.getProtectionDomain();
		CodeSource cSource = pDomain.getCodeSource();
		URL loc = cSource.getLocation();
		String file = loc.getFile();
		// When the code source is the class file itself, the class file name is removed to leave
		// its directory.
		if (file.endsWith(".class")) {
			file = StringUtils.removeTail(file, ClassUtils.getClassFileName(clazz));
		}
		// The file part of a URL is percent-escaped, for example "%20" for a space, and must be
		// unescaped to give a usable path.
		file = UrlUtils.urlUnescape(file);
		return file;
	}
}
