package org.jallerex.utils.lang;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.io.ClassLoaderInputStreamFactory;
import org.jallerex.utils.io.DirectoryInputStreamFactory;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.logging.LoggerUtils;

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

public class ResourceManagerOld {
	/**
	 * Both maps are never evicted. A null factory from a failed open is cached too.
	 */
	static HashMap<Class<?>, IInputStreamFactory> classToFactory = new HashMap<Class<?>, IInputStreamFactory>();

	static HashMap<String, IInputStreamFactory> filenameToFactory = new HashMap<String, IInputStreamFactory>();

	/**
	 * Retrieve the input stream factory of the given class cls.
	 */
	public static IInputStreamFactory getFactory(Class cls) {
		// containsKey is used so that a cached null factory is returned rather than rebuilt.
		if (classToFactory.containsKey(cls)) {
			return classToFactory.get(cls);
		}
		IInputStreamFactory factory;
		// Without permission to read the protection domain, the code base cannot be found, so
		// resources fall back to the class loader.
		if (isPrivileged()) {
			String file = getCodeBase(cls);
			minorLog("codebase(" + ClassUtils.getShortClassName(cls) + ") = " + file);
			factory = getFactory(file);
		} else {
			factory = new ClassLoaderInputStreamFactory();
		}
		classToFactory.put(cls, factory);
		return factory;
	}

	/**
	 * Null means the permission has not been probed yet. The probe runs only once.
	 */
	private static Boolean privileged;

	/**
	 * Determine whether we are running privileged.
	 * 
	 * @return true if we are running privileged, false otherwise.
	 */
	public static boolean isPrivileged() {
		if (privileged == null) {
			try {
				// Under a security manager without the needed permission this throws
				// SecurityException. The result is cached in either case.
				ResourceManagerOld.class.getProtectionDomain();
				privileged = true;
			} catch (SecurityException e) {
				privileged = false;
			}
		}
		return privileged;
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
		minorLog("protection domain(" + ClassUtils.getShortClassName(clazz) + ") = " + pDomain);
		CodeSource cSource = pDomain.getCodeSource();
		minorLog("code source(" + ClassUtils.getShortClassName(clazz) + ") = " + cSource);
		URL loc = cSource.getLocation();
		String file = loc.getFile();
		if (file.endsWith(".class")) {
			file = StringUtils.removeTail(file, ClassUtils.getClassFileName(clazz));
		}
		file = UrlUtils.urlUnescape(file);
		return file;
	}

	private static IInputStreamFactory getFactory(String fileName) {
		if (filenameToFactory.containsKey(fileName)) {
			return filenameToFactory.get(fileName);
		}
		IInputStreamFactory factory = null;
		try {
			// Anything that is not a regular file, such as a directory or a missing path, gets a
			// directory factory. A regular file is opened as a zip or jar archive.
			if (!(new File(fileName).isFile()))
				factory = new DirectoryInputStreamFactory(fileName);
			else
				factory = new ZipInputStreamFactory(fileName);
		} catch (IOException e) {
			// Ignore...
			e.printStackTrace();
		}
		// On IOException null is stored, so the failure is remembered and not retried.
		filenameToFactory.put(fileName, factory);
		return factory;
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
		try {
			majorLog("getInputStream(" + fileName + ", " + ClassUtils.getShortClassName(cls) + ")");
			IInputStreamFactory factory = getFactory(cls);
			majorLog("input stream factory = " + factory.toString());
			// The path is relative to the factory root. An IOException is rethrown unchecked.
			return factory.getInputStream(ClassUtils.getLocalClassPath(cls) + "/" + fileName);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on both a normal return and an exception.
			majorLog("exitting getInputStream(" + fileName + ", " + ClassUtils.getShortClassName(cls) + ")");
		}
	}

	private static void majorLog(String string) {
		LoggerUtils.finer(ResourceManagerOld.class, string);
	}

	private static void minorLog(String string) {
		LoggerUtils.finest(ResourceManagerOld.class, string);
	}

	public static void closeInputStream(InputStream stream, Class cls) {
		try {
			getFactory(cls).closeStream(stream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each factory has its own cache, so classes that share a code base also share cached icons
	 * and images.
	 */
	private static Hashtable<IInputStreamFactory, HashMap<String, Object>> cache = new Hashtable<IInputStreamFactory, HashMap<String, Object>>();

	/**
	 * Retrieve the cache for the given input stream factory. Caches are stored for every factory,
	 * so multiple calls to getFactoryCache with the same factory will return the same cache,
	 * thereby facilitating for better performance.
	 */
	private static HashMap<String, Object> getFactoryCache(IInputStreamFactory factory) {
		HashMap<String, Object> map = cache.get(factory);
		if (map == null) {
			map = new HashMap<String, Object>();
			cache.put(factory, map);
		}
		return map;
	}

	public static Icon getIcon(String fileName, Class cls) {
		IInputStreamFactory factory = getFactory(cls);
		// The key uses '.' as separator, unlike the '/' path used to open streams.
		String key = ClassUtils.getLocalClassPath(cls) + "." + fileName;
		HashMap<String, Object> map = getFactoryCache(factory);
		Icon icon = null;
		// containsKey is used so a cached null from a failed load is returned without retrying.
		if (map.containsKey(key)) {
			icon = (Icon) map.get(key);
		} else {
			byte[] data = getData(fileName, cls);
			// getData returns null on IOException. The null icon is then cached.
			if (data != null) {
				icon = new ImageIcon(data);
			}
		}
		map.put(key, icon);
		return icon;
	}

	public static Image getImage(String fileName, Class cls) {
		IInputStreamFactory factory = getFactory(cls);
		String key = ClassUtils.getLocalClassPath(cls) + "." + fileName;
		HashMap<String, Object> map = getFactoryCache(factory);
		Image image = null;
		if (map.containsKey(key)) {
			image = (Image) map.get(key);
		} else {
			byte[] data = getData(fileName, cls);
			if (data != null) {
				image = Toolkit.getDefaultToolkit().createImage(data);
			}
		}
		map.put(key, image);
		return image;
	}

	/**
	 * 
	 * @param fileName
	 *            the file to be loaded.
	 * @param cls
	 *            the Class of which the package designates where the file is loaded from.
	 * @return the data; null if reading the data failed.
	 */
	public static byte[] getData(String fileName, Class cls) {
		// The stream is closed through the same factory that opened it for cls.
		InputStream stream = null;
		IInputStreamFactory factory = getFactory(cls);
		try {
			stream = getInputStream(fileName, cls);
			return IOUtils.loadBinaryFile(stream);
		} catch (IOException e) {
			// Only read failures give null. A RuntimeException from getInputStream propagates.
			return null;
		} finally {
			if (stream != null) {
				try {
					factory.closeStream(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
