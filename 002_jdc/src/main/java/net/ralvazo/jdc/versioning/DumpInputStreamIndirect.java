/*
 * Starts two child processes in the src directory, a JVM running DumpInputStream and then hg.exe,
 * each with the same non-ASCII argument, and echoes their output in turn.
 */
package net.ralvazo.jdc.versioning;

import java.io.File;
import java.io.IOException;

import org.jallerex.utils.concurrent.Concurrents;

public class DumpInputStreamIndirect
{
	public static void main(String[] args) throws IOException
	{
		Process p = new ProcessBuilder("java.exe", "net.ralvazo.jdc.versioning.DumpInputStream", "čcžššš").directory(
				new File("src")).start();
		Concurrents.echoStreams(p, true);
		p = new ProcessBuilder("hg.exe", "čcžššš").directory(new File("src")).start();
		Concurrents.echoStreams(p, true);
	}
}
