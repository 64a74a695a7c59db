/*
 * Keeps generated items as files under a cache directory, creating each on first request and
 * recording it in an index so it can be dropped later. getCacheItemPath() has an item creator
 * write zip entries to a temp file, or on failure an error creator writes them. It then unpacks
 * the first entry under the key's hashed path and the rest under their own names, adding an index
 * line for each. invalidateItems() rewrites the index without the groups whose key matches,
 * deleting their files. All file access goes through the IFileSystem chosen by createFileSystem().
 */
package org.jallerex.utils.misc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.io.DefaultFileSystem;
import org.jallerex.utils.io.IFileSystem;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.SecurityUtils;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.SystemStatus;

public abstract class FileCacheBase
{
	// modification time that marks items produced by an error creator
	private static final long ERROR_TIMESTAMP = 0x4C00000000L;

	private IFileSystem fileSystem;

	/**
	 * createFileSystem() and iGetCacheDir() run here, before any subclass constructor body, so
	 * overrides must not rely on subclass fields.
	 */
	public FileCacheBase()
	{
		this.fileSystem = createFileSystem();
		if (enabled())
			fileSystem.mkdirs(iGetCacheDir());
	}

	public boolean enabled()
	{
		return SecurityUtils.isWritable(iGetCacheDir());
	}

	protected abstract String iGetCacheDir();

	protected IFileSystem createFileSystem()
	{
		// With access control active, the JNLP file system is loaded by reflection, so its class
		// need not be present; any failure prints a notice and falls back to the default one.
		if (SystemStatus.isAccessControl())
		{
			try
			{
				return (IFileSystem) Class.forName("org.jallerex.utils.jnlp.JnlpFileSystem").getMethod("getInstance").invoke(null);
			}
			catch (Throwable e)
			{
				System.err.println("File system unavailable (access control & no JNLP)");
			}
		}
		return DefaultFileSystem.getInstance();
	}

	public void deleteCache()
	{
		IOUtils.eraseDirectory(iGetCacheDir(), false);
	}

	public String getCachePathName(String key)
	{
		if (!fileSystem.supportsDirectories())
			return iGetCacheDir() + fileSystem.separator() + key;
		return getCachePathName(iGetCacheDir(), key);
	}

	public static String getCachePathName(String cacheDir, String key)
	{
		// The hash is read as unsigned 32-bit so the buckets are never negative: key "a" hashes to
		// 97, giving buckets 97 and 97 / 256 % 256 = 0; a hash of -1 becomes 4294967295, giving
		// 255 and 255.
		long hash = key.hashCode();
		if (hash < 0)
			hash += 0x100000000L;
		return cacheDir + "/" + HexEncoder.toHex(hash % 256, 2) + "/" + HexEncoder.toHex((hash / 256) % 256, 2) + "/" + key;
	}

	protected File getIndexFile()
	{
		return new File(iGetCacheDir() + fileSystem.separator() + ".index");
	}

	protected long defaultMaxFileSize()
	{
		// 16384, passed as the size argument of each output stream the cache opens.
		return 1024 * 16;
	}

	public synchronized String getCacheItemPath(String key, long notOlderThan, CacheItemCreator itemCreator, CacheItemErrorCreator errorCreator) throws IOException
	{
		String cachePathName = getCachePathName(key);
		boolean fileExists = fileSystem.fileExists(cachePathName);
		long lastModified = fileSystem.lastModified(cachePathName);
		// An error item always counts as stale, so each request retries itemCreator until it
		// succeeds.
		if (fileExists && ((lastModified == ERROR_TIMESTAMP) || (lastModified < notOlderThan)))
		{
			invalidateItem(key);
			fileExists = false;
		}
		if (!fileExists)
		{
			fileSystem.mkdirs(iGetCacheDir());
			ZipOutputStreamFactory factory = null;
			boolean error = false;
			// There is one temp path per cache dir; synchronized keeps two calls on this object
			// from using it at once.
			String tmpZip = getTempZipPath();
			try
			{
				try
				{
					factory = new ZipOutputStreamFactory(fileSystem.createOutputStream(tmpZip, defaultMaxFileSize()));
					itemCreator.createItem(key, factory);
				}
				finally
				{
					if (factory != null)
						factory.close();
				}
			}
			catch (Throwable e)
			{
				// The temp zip is reopened for the error creator; if that throws too, the
				// exception leaves this method and nothing is unpacked.
				error = true;
				factory = null;
				try
				{
					factory = new ZipOutputStreamFactory(fileSystem.createOutputStream(tmpZip, defaultMaxFileSize()));
					if (errorCreator != null)
						errorCreator.createItem(e, factory);
					else
						TEXT_ERROR_CREATOR.createItem(e, factory);
				}
				finally
				{
					if (factory != null)
						factory.close();
				}
			}
			ZipInputStream zipIn = null;
			PrintWriter writerIndex = null;
			try
			{
				zipIn = new ZipInputStream(new BufferedInputStream(fileSystem.createInputStream(tmpZip)));
				writerIndex = new PrintWriter(new OutputStreamWriter(fileSystem.createOutputStream(getIndexFile().getPath(), true, defaultMaxFileSize()), StringUtils.UTF8));
				ZipEntry entry;
				boolean first = true;
				// the first entry is stored under the key itself, the rest under their own names
				while ((entry = zipIn.getNextEntry()) != null)
				{
					// Companion names containing a .. segment are skipped; the first entry is
					// exempt since its name is replaced by the key.
					if (!first && !staysInCacheDir(entry.getName()))
						continue;
					String cacheName = getCachePathName(first ? key : entry.getName());
					fileSystem.mkdirs(PathUtils.getDir(cacheName));
					saveFile(cacheName, zipIn);
					if (first)
					{
						// This stamp is what the staleness check above looks for.
						if (error)
							fileSystem.setLastModified(cacheName, ERROR_TIMESTAMP);
						writerIndex.println("+" + key);
					}
					else
						writerIndex.println(" " + entry.getName());
					first = false;
				}
			}
			finally
			{
				if (zipIn != null)
					zipIn.close();
				if (writerIndex != null)
					writerIndex.close();
			}
			fileSystem.delete(tmpZip);
		}
		return cachePathName;
	}

	public InputStream createInputStream(String path) throws IOException
	{
		return fileSystem.createInputStream(path);
	}

	public String loadTextFile(String fileName) throws IOException
	{
		InputStreamReader reader = null;
		try
		{
			return IOUtils.loadTextFile(reader = new InputStreamReader(fileSystem.createInputStream(fileName), StringUtils.UTF8));
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	protected void saveFile(String path, InputStream in) throws IOException
	{
		OutputStream stream = null;
		try
		{
			stream = fileSystem.createOutputStream(path, false, defaultMaxFileSize());
			IOUtils.copyStream(stream, in);
		}
		finally
		{
			if (stream != null)
				stream.close();
		}
	}

	/**
	 * Matches by equals; a key missing from the index, or no index at all, changes nothing.
	 */
	public void invalidateItem(final String key) throws IOException
	{
		invalidateItems(new ArgConditional<String>()
		{
			public boolean evaluate(String arg)
			{
				return arg.equals(key);
			}
		});
	}

	public synchronized void invalidateItems(ArgConditional<String> shouldDelete) throws IOException
	{
		if (!fileSystem.fileExists(getIndexFile().getPath()))
			return;

		BufferedReader oldIndex = null;
		PrintWriter newIndex = null;
		try
		{
			oldIndex = new BufferedReader(new InputStreamReader(fileSystem.createInputStream(getIndexFile().getPath()), StringUtils.UTF8));
			newIndex = new PrintWriter(new OutputStreamWriter(fileSystem.createOutputStream(getIndexFile() + "~", true, defaultMaxFileSize()), StringUtils.UTF8));
			String line;
			boolean delete = false;
			// "+" lines start an item, following " " lines belong to it
			while ((line = oldIndex.readLine()) != null)
			{
				// Lines written by getCacheItemPath always carry a one-character prefix, which
				// substring(1) strips to get the key or companion name.
				String shortLine = line.substring(1);
				if (line.startsWith("+"))
				{
					delete = shouldDelete.evaluate(shortLine);
					if (delete)
						fileSystem.delete(getCachePathName(shortLine));
				}
				else if (delete)
					fileSystem.delete(getCachePathName(shortLine));
				// Only lines of kept groups are copied to the ~ file, which replaces the index in
				// the finally block; a key listed twice loses both groups.
				if (!delete)
					newIndex.println(line);
			}
		}
		finally
		{
			if (oldIndex != null)
				oldIndex.close();
			if (newIndex != null)
				newIndex.close();
			IOUtils.rename(new File(getIndexFile() + "~"), getIndexFile());
		}
	}

	protected String getTempZipPath()
	{
		return iGetCacheDir() + fileSystem.separator() + "tmp.zip";
	}

	private static boolean staysInCacheDir(String name)
	{
		// Splits on both / and \, so "img/../x" and "img\..\x" are rejected while "a..b" passes.
		for (String part : name.split("[/\\\\]"))
			if (part.equals(".."))
				return false;
		return true;
	}

	public static interface CacheItemCreator
	{
		public void createItem(String key, IOutputStreamFactory factory) throws IOException;
	}

	public static interface CacheItemErrorCreator
	{
		public void createItem(Throwable e, IOutputStreamFactory factory) throws IOException;
	}

	/**
	 * The entry name "-" is never used: as the only, hence first, entry it is stored under the
	 * key.
	 */
	public static final CacheItemErrorCreator TEXT_ERROR_CREATOR = new CacheItemErrorCreator()
	{
		public void createItem(Throwable e, IOutputStreamFactory factory) throws IOException
		{
			OutputStream stream = factory.createFile("-");
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StringUtils.UTF8));
			e.printStackTrace(writer);
			writer.flush();
			factory.closeStream(stream);
		}
	};
}
