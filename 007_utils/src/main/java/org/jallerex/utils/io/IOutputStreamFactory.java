package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;

/**
 * Version of {@link org.jallerex.utils.io.IInputStreamFactory} that provides {@link OutputStream} for an external content.
 * The content is identified using relative paths.
 */
public interface IOutputStreamFactory {

  public OutputStream createFile(String localPath) throws IOException;

  /**
   * DirectoryOutputStreamFactory does not use size or crc.
   */
  public OutputStream createFile(String localPath, long size, long crc) throws IOException;

  public OutputStream createFile(String localPath, File file) throws IOException;

  /**
   * Streams from createFile should be closed here; DirectoryOutputStreamFactory applies the
   * requested timestamp only in this method.
   */
  public void closeStream(OutputStream stream) throws IOException;

  /**
   * @param writer
   */
  public void closeWriter(Writer writer) throws IOException;

  /**
   * Marks the file system as finished.
   */
  public void close() throws IOException;

  /**
   * Information if the given file is created.
   * 
   * @param localPath
   */
  public boolean fileCreated(String localPath);

  /**
   * The abstract base returns its live set here; createdFiles() there gives a read-only view.
   */
  public Collection<String> filesCreated();

  /**
   * Creates a file whose last modified time is set to timeStamp on closeStream().
   * 
   * @param localPath
   * @param timeStamp
   */
  public OutputStream createFile(String localPath, long timeStamp) throws IOException;
}
