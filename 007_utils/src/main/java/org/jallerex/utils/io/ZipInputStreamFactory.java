/*
 * Serves reads from a zip archive through a ZipFile and stages changes in a second archive at the
 * same path with "~" appended. createModificationFactory opens that staging archive, and
 * deleteFile only records names. Finishing copies every remaining file entry into the staging
 * archive, closes both archives, can move the original to a backup, renames the staging file over
 * the original and reopens the reader on it. Cancelling closes the staging archive, deletes its
 * file and forgets the recorded deletions.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a zip file. Modified and new files are written to a new archive beside it;
 * finishing the modification copies the untouched entries into that archive, which then replaces
 * the original.
 */
public class ZipInputStreamFactory implements IInputStreamFactory {

	private File file;
	private ZipFile zip;
	/**
	 * Set when the staging archive is first created, and not reset by finishing or cancelling.
	 */
	private File modificationFile;
	private ZipOutputStreamFactory modification;
	private HashSet<String> deletedFiles = new HashSet<String>();
	/**
	 * Maps an entry name to the temporary file it was extracted to, so releaseFilePath can find
	 * and delete it.
	 */
	private Hashtable<String, File> extractedFiles = new Hashtable<String, File>();

	public ZipInputStreamFactory(File file) throws IOException {
		this.file = file;
		this.zip = new ZipFile(file);
	}

	public ZipInputStreamFactory(String fileName) throws IOException {
		this(new File(fileName));
	}

	public File getBasePath() {
		return file;
	}

	@Override
	public InputStream getInputStream(String localPath) throws IOException {
		ZipEntry entry = zip.getEntry(localPath);
		if (entry == null)
			throw new FileNotFoundException(file + "!/" + localPath);
		return zip.getInputStream(entry);
	}

	@Override
	public boolean hasInputStream(String localPath) {
		return zip.getEntry(localPath) != null;
	}

	@Override
	public void closeStream(InputStream stream) throws IOException {
		stream.close();
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}

	/**
	 * The names of the files directly in the directory localPath; "." is the root.
	 */
	@Override
	public String[] getFiles(String localPath) {
		// Example: "a/b" gives the prefix "a/", so "a/b/c.txt" is listed as "c.txt", but
		// "a/b/d/e.txt" is skipped because another '/' follows the prefix.
		String prefix = (localPath.length() == 0 || localPath.equals(".")) ? "" : localPath + "/";
		ArrayList<String> files = new ArrayList<String>();
		for (String name : getAllFiles())
			if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) == -1)
				files.add(name.substring(prefix.length()));
		return files.toArray(new String[files.size()]);
	}

	@Override
	public String[] getAllFiles() {
		ArrayList<String> files = new ArrayList<String>();
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			// Directory entries are left out, so directories appear only as prefixes of file
			// names.
			if (!entry.isDirectory())
				files.add(entry.getName());
		}
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Extracts the entry to a temporary file, which releaseFilePath deletes.
	 */
	@Override
	public String getFilePath(String localPath) throws IOException {
		File extracted = IOUtils.getTempFile();
		IOUtils.copyStream(extracted, this, localPath);
		// The temporary file is filled through getInputStream of this factory.
		extractedFiles.put(localPath, extracted);
		return extracted.getPath();
	}

	@Override
	public void releaseFilePath(String localPath) {
		File extracted = extractedFiles.remove(localPath);
		if (extracted != null)
			extracted.delete();
	}

	/**
	 * 0 for a missing entry.
	 */
	@Override
	public long getLastModified(String localPath) {
		ZipEntry entry = zip.getEntry(localPath);
		return entry != null ? entry.getTime() : 0;
	}

	@Override
	public ZipOutputStreamFactory createModificationFactory() throws IOException {
		// Later calls return the same staging archive until finishing or cancelling, so every
		// write goes into one archive.
		if (modification == null) {
			modificationFile = new File(file.getPath() + "~");
			modification = new ZipOutputStreamFactory(modificationFile);
		}
		return modification;
	}

	/**
	 * Takes effect when the modification is finished.
	 */
	@Override
	public void deleteFile(String localName) {
		deletedFiles.add(localName);
	}

	@Override
	public void finishModification() throws IOException {
		finishModification(null);
	}

	/**
	 * Finishes the modification of a zip factory, keeping the previous archive as backup; any other
	 * factory finishes its modification in its own way.
	 */
	public static void finishModification(IInputStreamFactory factory, File backup) throws IOException {
		if (factory instanceof ZipInputStreamFactory)
			((ZipInputStreamFactory) factory).finishModification(backup);
		else
			factory.finishModification();
	}

	private void finishModification(File backup) throws IOException {
		// Without a staging archive nothing is written, and names recorded by deleteFile stay
		// recorded.
		if (modification == null)
			return;
		for (String name : getAllFiles()) {
			// Entries the caller already wrote take precedence, and deleted names are dropped;
			// every other entry is copied with its original time stamp.
			if (!modification.fileCreated(name) && !deletedFiles.contains(name)) {
				InputStream in = getInputStream(name);
				OutputStream out = modification.createFile(name, getLastModified(name));
				try {
					IOUtils.copyStream(out, in);
				} finally {
					in.close();
					modification.closeStream(out);
				}
			}
		}
		modification.close();
		modification = null;
		deletedFiles.clear();
		// The reader must be closed before the original file can be moved or replaced.
		zip.close();
		if (backup != null) {
			IOUtils.mkdirs(backup);
			IOUtils.rename(file, backup);
		}
		// If the rename fails, the reader is reopened on whichever file still holds the old
		// archive, so the factory can still be read after the exception.
		if (!IOUtils.rename(modificationFile, file)) {
			zip = new ZipFile(file.exists() || backup == null ? file : backup);
			throw new IOException("cannot replace " + file);
		}
		zip = new ZipFile(file);
	}

	@Override
	public void cancelModification() throws IOException {
		if (modification != null) {
			modification.close();
			modificationFile.delete();
			modification = null;
		}
		// Recorded deletions are dropped even when no staging archive exists.
		deletedFiles.clear();
	}

	@Override
	public String toString() {
		return "[zip] " + file;
	}
}
