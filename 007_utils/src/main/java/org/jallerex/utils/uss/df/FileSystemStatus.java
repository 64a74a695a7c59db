/*
 * Runs df -T, skips its header line and parses each remaining line into device, type, mount point,
 * and total and available bytes. getStatusByDevice and getStatusByMount run df again on each call
 * and return the first entry whose field matches, or null.
 */
package org.jallerex.utils.uss.df;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jallerex.utils.text.Format;

public class FileSystemStatus {
	private String deviceName;
	private String type;
	private String mountName;
	private long totalBytes;
	private long availableBytes;

	static FileSystemStatus parse(String line) {
		FileSystemStatus fss = new FileSystemStatus();
		// df -T columns are device, type, 1K-blocks, used, available, use% and mount; a mount path
		// containing spaces gives more than seven tokens and is rejected.
		String[] tokens = line.split("\\s+");
		if (tokens.length != 7)
			throw new IllegalArgumentException();
		fss.deviceName = tokens[0];
		fss.type = tokens[1];
		// Sizes are in 1K blocks: the line "/dev/sda1 ext4 1000 400 600 40% /" gives 1024000 total
		// and 614400 available bytes.
		fss.totalBytes = Long.parseLong(tokens[2]) * 1024;
		fss.availableBytes = Long.parseLong(tokens[4]) * 1024;
		fss.mountName = tokens[6];
		return fss;
	}

	public String toString() {
		return deviceName + " [" + type + "] @" + mountName + " " + Format.formatBytes(availableBytes) + " of "
				+ Format.formatBytes(totalBytes);
	}

	public static FileSystemStatus getStatusByDevice(String deviceName) throws IOException {
		for (FileSystemStatus fs : getFileSystemsStatus()) {
			if (fs.deviceName.equals(deviceName))
				return fs;
		}
		return null;
	}

	public static FileSystemStatus getStatusByMount(String mount) throws IOException {
		for (FileSystemStatus fs : getFileSystemsStatus()) {
			if (fs.mountName.equals(mount))
				return fs;
		}
		return null;
	}

	public static FileSystemStatus[] getFileSystemsStatus() throws IOException {
		ArrayList<FileSystemStatus> list = new ArrayList<FileSystemStatus>();
		Process process = Runtime.getRuntime().exec(new String[] { "df", "-T" });
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The first line is the column header and is read only to discard it.
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				try {
					list.add(parse(line));
				} catch (IllegalArgumentException e) {
					System.err.println(e.getMessage());
				}
			}
		} finally {
			if (reader != null)
				reader.close();
		}

		return list.toArray(new FileSystemStatus[list.size()]);
	}

	public static void main(String args[]) throws IOException {
		for (FileSystemStatus fs : getFileSystemsStatus()) {
			System.out.println(fs);
		}

		System.out.println(FileSystemStatus.getStatusByDevice("/dev/hda3").availableBytes);
	}

	public long getAvailableBytes() {
		return availableBytes;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getMountName() {
		return mountName;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public String getType() {
		return type;
	}
}
