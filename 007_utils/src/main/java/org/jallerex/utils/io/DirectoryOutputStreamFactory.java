/*
 * Writes files into a directory tree, creating parent directories as needed and registering each
 * path as created. Streams opened with a timestamp or a source file are remembered together with
 * their target path. When such a stream is closed through closeStream or closeWriter, the file's
 * modification time is set from the remembered value.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Hashtable;

import org.jallerex.utils.lang.PathUtils;

public class DirectoryOutputStreamFactory extends AbstractOutputStreamFactory {

  private String directory;

  /**
   * Maps an open stream to {Long time, String local path}; an entry is removed when that object is
   * closed through this factory.
   */
  private Hashtable<OutputStream, Object[]> timestamps = new Hashtable<OutputStream, Object[]>();

  public DirectoryOutputStreamFactory(String directory) {
    this(new File(directory), false);
  }

  public DirectoryOutputStreamFactory(File directory) {
    this(directory, false);
  }

  public DirectoryOutputStreamFactory(File directory, boolean erase) {
    this.directory = directory.getAbsolutePath();
    // The directory is created first, and the optional erase then runs on it.
    directory.mkdirs();
    if (erase) IOUtils.eraseDirectory(directory, false);
  }

  @Override
  public OutputStream createFile(String localPath) throws IOException {
    // The path is registered before the stream opens, so it counts as created even if opening
    // throws.
    registerLocalPath(localPath);
    // Parent directories of nested paths such as "x/y/z.txt" must exist before FileOutputStream
    // can create the file.
    new File(PathUtils.getDir(directory + File.separator + localPath)).mkdirs();
    return new FileOutputStream(directory + File.separator + localPath);
  }

  @Override
  public OutputStream createFile(String localPath, long size, long crc) throws IOException {
    return createFile(localPath);
  }

  @Override
  public OutputStream createFile(String localPath, long timeStamp) throws IOException {
    OutputStream stream = createFile(localPath);
    timestamps.put(stream, new Object[] { Long.valueOf(timeStamp), localPath });
    return stream;
  }

  @Override
  public OutputStream createFile(String localPath, File file) throws IOException {
    OutputStream stream = createFile(localPath);
    timestamps.put(stream, new Object[] { Long.valueOf(file.lastModified()), localPath });
    return stream;
  }

  /**
   * Closes the given outputStream.
   * 
   * @param stream
   */
  @Override
  public void closeStream(OutputStream stream) throws IOException {
    // Closed first, so no later write can change the modification time set next.
    stream.close();
    Object[] value = timestamps.get(stream);
    if (value != null) {
      timestamps.remove(stream);
      new File(directory + File.separator + (String) value[1]).setLastModified(((Long) value[0]).longValue());
    }
  }

  /**
   * Closes the given writer.
   */
  @Override
  public void closeWriter(Writer writer) throws IOException {
    writer.close();
    Object[] value = timestamps.get(writer);
    if (value != null) {
      timestamps.remove(writer);
      new File(directory + File.separator + (String) value[1]).setLastModified(((Long) value[0]).longValue());
    }
  }

  /**
   * Marks the file system as finished.
   */
  @Override
  public void close() {
  }
}
