package org.jallerex.utils.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;

/**
 * File and stream helpers. Text is UTF-8 unless a charset is given. Binary values are big-endian,
 * as DataInput reads them; the readers ending in B read little-endian. "UTF" is the modified UTF-8
 * of DataOutput.writeUTF.
 */
public class IOUtils {

	// ** Locations **

	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/**
	 * For sandboxed code, which may not read the user home, the current directory.
	 */
	public static String safeGetUserHome() {
		try {
			return getUserHome();
		} catch (SecurityException e) {
			return ".";
		}
	}

	/**
	 * A new name in the temporary directory; the file is not created.
	 */
	public static String getTempFilePath() {
		return getTempFilePath(StringUtils.createStrictUniqueToken());
	}

	public static String getTempFilePath(String name) {
		return getTempDir() + File.separator + name;
	}

	public static File getTempFile() {
		return new File(getTempFilePath());
	}

	/**
	 * Creates the directory that is to hold the given file.
	 */
	public static void mkdirs(File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
	}

	public static void mkdirs(String fileName) {
		mkdirs(new File(fileName));
	}

	public static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * A file that does not exist yet, or none at all, counts as writable.
	 */
	public static boolean canWrite(File file) {
		return file == null || !file.exists() || file.canWrite();
	}

	public static boolean caseSensitiveFs() {
		return !new File("a").equals(new File("A"));
	}

	// ** File operations **

	/**
	 * Moves the file or directory, replacing an existing target file.
	 */
	public static boolean rename(File from, File to) {
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		mkdirs(to);
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFile(String from, String to) throws IOException {
		copyFile(new File(from), new File(to));
	}

	/**
	 * Deletes the contents of dir and, if self is set, dir itself. Returns false if anything stayed.
	 */
	public static boolean eraseDirectory(File dir, boolean self) {
		boolean erased = true;
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				erased &= file.isDirectory() ? eraseDirectory(file, true) : file.delete();
		return self ? dir.delete() && erased : erased;
	}

	public static boolean eraseDirectory(String dir, boolean self) {
		return eraseDirectory(new File(dir), self);
	}

	/**
	 * Deletes the files in dir last modified more than days ago. Listing a large directory costs,
	 * so the clean-up runs only on the given fraction of calls, at random.
	 */
	public static void deleteOldFiles(File dir, double days, double probability) {
		deleteOld(dir, days, probability, false);
	}

	/**
	 * As deleteOldFiles, and also deletes old subdirectories with their contents.
	 */
	public static void deleteOldFilesOrDirs(File dir, double days, double probability) {
		deleteOld(dir, days, probability, true);
	}

	private static void deleteOld(File dir, double days, double probability, boolean dirs) {
		File[] files = Math.random() < probability ? dir.listFiles() : null;
		if (files == null)
			return;
		long limit = System.currentTimeMillis() - (long) (days * 24 * 3600 * 1000);
		for (File file : files)
			if (file.lastModified() < limit) {
				if (file.isFile())
					file.delete();
				else if (dirs)
					eraseDirectory(file, true);
			}
	}

	/**
	 * Retries for up to millis milliseconds while another process holds the file.
	 */
	public static boolean patientDelete(File file, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!file.delete() && file.exists() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		return !file.exists();
	}

	public static void compressFile(File source, File dest) throws IOException {
		DeflaterOutputStream stream = new DeflaterOutputStream(new FileOutputStream(dest));
		try {
			saveBinaryFile(stream, source);
		} finally {
			stream.close();
		}
	}

	// ** Comparing and recognizing files **

	public static boolean equalFiles(File file1, File file2) throws IOException {
		return file1.isFile() && file2.isFile() && file1.length() == file2.length()
				&& compareFiles(file1, file2) == -1;
	}

	/**
	 * The position of the first difference, or -1 if the files are equal.
	 */
	public static long compareFiles(File file1, File file2) throws IOException {
		InputStream stream1 = new BufferedInputStream(new FileInputStream(file1));
		try {
			InputStream stream2 = new BufferedInputStream(new FileInputStream(file2));
			try {
				return compareStreams(stream1, stream2);
			} finally {
				stream2.close();
			}
		} finally {
			stream1.close();
		}
	}

	/**
	 * The position of the first difference, or -1 if both streams hold the same bytes.
	 */
	public static long compareStreams(InputStream stream1, InputStream stream2) throws IOException {
		for (long position = 0;; position++) {
			int b = stream1.read();
			if (b != stream2.read())
				return position;
			if (b == -1)
				return -1;
		}
	}

	/**
	 * True if the stream starts with the given bytes.
	 */
	public static boolean hasSignature(InputStream stream, int... signature) throws IOException {
		for (int b : signature)
			if (stream.read() != b)
				return false;
		return true;
	}

	public static boolean isZipFile(File file) {
		try {
			InputStream stream = new FileInputStream(file);
			try {
				return hasSignature(stream, 'P', 'K', 3, 4);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isZipFile(String fileName) {
		return isZipFile(new File(fileName));
	}

	/**
	 * True if ImageIO has a reader for the file's format.
	 */
	public static boolean isImageFile(File file) {
		try {
			ImageInputStream stream = ImageIO.createImageInputStream(file);
			try {
				return stream != null && ImageIO.getImageReaders(stream).hasNext();
			} finally {
				if (stream != null)
					stream.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Oldest first.
	 */
	public static class FileModifiedComparator implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			return Long.compare(file1.lastModified(), file2.lastModified());
		}
	}

	// ** Text files **

	public static String loadTextFile(File file) throws IOException {
		return loadTextFile(file, StringUtils.UTF8);
	}

	public static String loadTextFile(File file, Charset charset) throws IOException {
		return loadTextFile(new InputStreamReader(new FileInputStream(file), charset));
	}

	public static String loadTextFile(String fileName) throws IOException {
		return loadTextFile(new File(fileName));
	}

	public static String loadTextFile(InputStream stream) throws IOException {
		return loadTextFile(new InputStreamReader(stream, StringUtils.UTF8));
	}

	/**
	 * Reads to the end and closes the reader.
	 */
	public static String loadTextFile(Reader reader) throws IOException {
		try {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[8192];
			for (int read; (read = reader.read(buffer)) != -1;)
				text.append(buffer, 0, read);
			return text.toString();
		} finally {
			reader.close();
		}
	}

	public static String loadTextFileUnchecked(Reader reader) {
		try {
			return loadTextFile(reader);
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	public static String[] loadLines(File file) throws IOException {
		return loadTextFile(file).split("\r?\n");
	}

	public static void saveTextFile(File file, String text) throws IOException {
		saveBinaryFile(file, text.getBytes(StringUtils.UTF8));
	}

	public static void saveTextFile(String fileName, String text) throws IOException {
		saveTextFile(new File(fileName), text);
	}

	public static void saveTextFile(IOutputStreamFactory factory, String localPath, String text) throws IOException {
		OutputStream stream = factory.createFile(localPath);
		try {
			saveTextFile(stream, text, StringUtils.UTF8);
		} finally {
			factory.closeStream(stream);
		}
	}

	/**
	 * Writes the text and flushes; the stream stays open.
	 */
	public static void saveTextFile(OutputStream stream, String text, Charset charset) throws IOException {
		stream.write(text.getBytes(charset));
		stream.flush();
	}

	public static void saveTextFile(Writer writer, String text) throws IOException {
		writer.write(text);
		writer.flush();
	}

	public static void appendTextFile(File file, String text) throws IOException {
		OutputStream stream = new FileOutputStream(file, true);
		try {
			stream.write(text.getBytes(StringUtils.UTF8));
		} finally {
			stream.close();
		}
	}

	// ** Binary files and streams **

	public static byte[] loadBinaryFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] loadBinaryFile(String fileName) throws IOException {
		return loadBinaryFile(new File(fileName));
	}

	/**
	 * Reads to the end and closes the stream.
	 */
	public static byte[] loadBinaryFile(InputStream stream) throws IOException {
		try {
			return stream.readAllBytes();
		} finally {
			stream.close();
		}
	}

	/**
	 * Creates the file's directory first.
	 */
	private static OutputStream createFile(File file) throws IOException {
		mkdirs(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	public static void saveBinaryFile(File file, byte[] data) throws IOException {
		OutputStream stream = createFile(file);
		try {
			stream.write(data);
		} finally {
			stream.close();
		}
	}

	public static void saveBinaryFile(String fileName, byte[] data) throws IOException {
		saveBinaryFile(new File(fileName), data);
	}

	/**
	 * Copies the rest of the stream into the file; the stream stays open, so it may be the entry of
	 * a zip being read.
	 */
	public static void saveBinaryFile(File file, InputStream stream) throws IOException {
		OutputStream out = createFile(file);
		try {
			copyStream(out, stream);
		} finally {
			out.close();
		}
	}

	public static void saveBinaryFile(String fileName, InputStream stream) throws IOException {
		saveBinaryFile(new File(fileName), stream);
	}

	/**
	 * Writes the file's contents to the stream, which stays open.
	 */
	public static void saveBinaryFile(OutputStream stream, File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copyStream(stream, in);
		} finally {
			in.close();
		}
	}

	public static void saveBinaryFile(OutputStream stream, String fileName) throws IOException {
		saveBinaryFile(stream, new File(fileName));
	}

	/**
	 * Copies the rest of in to out; neither is closed.
	 */
	public static void copyStream(OutputStream out, InputStream in) throws IOException {
		in.transferTo(out);
	}

	/**
	 * Copies the stream into a new file of the factory, then closes both.
	 */
	public static void copyStream(IOutputStreamFactory factory, String localPath, InputStream in) throws IOException {
		try {
			OutputStream out = factory.createFile(localPath);
			try {
				copyStream(out, in);
			} finally {
				factory.closeStream(out);
			}
		} finally {
			in.close();
		}
	}

	public static void copyStream(IOutputStreamFactory factory, String localPath, String fileName) throws IOException {
		copyStream(factory, localPath, new FileInputStream(fileName));
	}

	public static void copyStream(IOutputStreamFactory factory, String localPath, File file) throws IOException {
		copyStream(factory, localPath, new FileInputStream(file));
	}

	public static void copyStream(IOutputStreamFactory factory, String localPath, Reader reader) throws IOException {
		saveTextFile(factory, localPath, loadTextFile(reader));
	}

	public static void copyStream(String fileName, Reader reader) throws IOException {
		saveTextFile(fileName, loadTextFile(reader));
	}

	public static void copyStream(File file, IInputStreamFactory factory, String localPath) throws IOException {
		InputStream in = factory.getInputStream(localPath);
		try {
			saveBinaryFile(file, in);
		} finally {
			factory.closeStream(in);
		}
	}

	public static BufferedOutputStream buffer(OutputStream stream) {
		return new BufferedOutputStream(stream);
	}

	// ** Binary values **

	public static int readInt(InputStream stream) throws IOException {
		return new DataInputStream(stream).readInt();
	}

	public static int readIntB(InputStream stream) throws IOException {
		return Integer.reverseBytes(readInt(stream));
	}

	public static short readShort(InputStream stream) throws IOException {
		return new DataInputStream(stream).readShort();
	}

	public static short readShortB(InputStream stream) throws IOException {
		return Short.reverseBytes(readShort(stream));
	}

	public static long readLong(InputStream stream) throws IOException {
		return new DataInputStream(stream).readLong();
	}

	public static double readDouble(InputStream stream) throws IOException {
		return new DataInputStream(stream).readDouble();
	}

	public static String readUTF(InputStream stream) throws IOException {
		return new DataInputStream(stream).readUTF();
	}

	public static void readFully(InputStream stream, byte[] data) throws IOException {
		new DataInputStream(stream).readFully(data);
	}

	public static void readFully(RandomAccessFile file, byte[] data) throws IOException {
		file.readFully(data);
	}

	public static void readFully(RandomAccessFile file, byte[] data, int offset, int length) throws IOException {
		file.readFully(data, offset, length);
	}

	public static void skip(InputStream stream, long count) throws IOException {
		stream.skipNBytes(count);
	}

	public static void skip(RandomAccessFile file, long count) throws IOException {
		file.seek(file.getFilePointer() + count);
	}

	public static void writeInt(OutputStream stream, int value) throws IOException {
		new DataOutputStream(stream).writeInt(value);
	}

	public static void writeShort(OutputStream stream, int value) throws IOException {
		new DataOutputStream(stream).writeShort(value);
	}

	public static void writeLong(OutputStream stream, long value) throws IOException {
		new DataOutputStream(stream).writeLong(value);
	}

	public static void writeDouble(OutputStream stream, double value) throws IOException {
		new DataOutputStream(stream).writeDouble(value);
	}

	public static void writeUTF(OutputStream stream, String text) throws IOException {
		stream.write(toUtfSmall(text));
	}

	// ** Modified UTF-8 **

	/**
	 * Bytes of text in modified UTF-8, where the char 0 takes two bytes, so no byte is 0.
	 */
	public static int utfLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			length += (c >= 0x01 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
		}
		return length;
	}

	private static byte[] toUtf(String text, int prefix, int suffix) {
		byte[] bytes = new byte[prefix + utfLength(text) + suffix];
		int x = prefix;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0x01 && c <= 0x7F) {
				bytes[x++] = (byte) c;
			} else if (c <= 0x7FF) {
				bytes[x++] = (byte) (0xC0 | (c >> 6));
				bytes[x++] = (byte) (0x80 | (c & 0x3F));
			} else {
				bytes[x++] = (byte) (0xE0 | (c >> 12));
				bytes[x++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[x++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		return bytes;
	}

	/**
	 * The text with a two-byte length in front, as DataOutput.writeUTF writes it.
	 */
	public static byte[] toUtfSmall(String text) throws UTFDataFormatException {
		byte[] bytes = toUtf(text, 2, 0);
		int length = bytes.length - 2;
		if (length > 0xFFFF)
			throw new UTFDataFormatException("encoded string too long: " + length + " bytes");
		bytes[0] = (byte) (length >>> 8);
		bytes[1] = (byte) length;
		return bytes;
	}

	/**
	 * The text with a four-byte length in front.
	 */
	public static byte[] toUtfHuge(String text) {
		byte[] bytes = toUtf(text, 4, 0);
		int length = bytes.length - 4;
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) (length >>> (24 - 8 * i));
		return bytes;
	}

	/**
	 * The text followed by a zero byte, which ends it.
	 */
	public static byte[] toUtfZeroPad(String text) {
		return toUtf(text, 0, 1);
	}

	public static String decodeUtf(byte[] bytes) throws UTFDataFormatException {
		return decodeUtf(bytes, bytes.length);
	}

	/**
	 * Decodes the first length bytes.
	 */
	public static String decodeUtf(byte[] bytes, int length) throws UTFDataFormatException {
		char[] chars = new char[length];
		int count = 0;
		for (int i = 0; i < length;) {
			int c = bytes[i++] & 0xFF;
			if (c < 0x80) {
				chars[count++] = (char) c;
			} else if ((c & 0xE0) == 0xC0 && i < length) {
				chars[count++] = (char) (((c & 0x1F) << 6) | (bytes[i++] & 0x3F));
			} else if ((c & 0xF0) == 0xE0 && i + 1 < length) {
				chars[count++] = (char) (((c & 0x0F) << 12) | ((bytes[i] & 0x3F) << 6) | (bytes[i + 1] & 0x3F));
				i += 2;
			} else {
				throw new UTFDataFormatException("malformed input around byte " + (i - 1));
			}
		}
		return new String(chars, 0, count);
	}
}
