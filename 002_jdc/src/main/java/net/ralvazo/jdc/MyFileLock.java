/*
 * Holds a non-blocking exclusive lock on a marker file. The constructor opens the file for writing
 * and tries the lock. hasLock() tells whether the lock was obtained, and close() releases the
 * lock, closes the channel and deletes the file.
 */
package net.ralvazo.jdc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.jallerex.utils.io.IOUtils;

public class MyFileLock
	{
		private FileChannel channel;
		private FileLock lock;
		private File file;

		public MyFileLock(File file) throws IOException
		{
			if(!file.isFile())
				IOUtils.mkdirs(file);
			channel = new FileOutputStream(file).getChannel();
			// tryLock returns null instead of waiting when another program already holds the lock,
			// which leaves hasLock() false.
			lock = channel.tryLock();
			this.file = file;
		}

		public boolean hasLock()
		{
			return lock != null;
		}

		public void close() throws IOException
		{
			if(lock != null)
				lock.release();
			if (channel != null)
				channel.close();
			file.delete();
		}
	}
