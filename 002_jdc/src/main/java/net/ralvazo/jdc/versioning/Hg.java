/*
 * Runs the hg.exe client in a working directory and sends the process output to one destination
 * picked by configuration. The fluent setters fill fields that run checks in fixed priority:
 * console, then byte builder, then output file, then local modal console, otherwise echo. invoke
 * swaps in a fresh ByteBuilder to capture output as a trimmed string and restores the previous one
 * even when run throws.
 */
package net.ralvazo.jdc.versioning;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.lang.StringUtils;

public class Hg
{
	private File working;

	private HgConsole console;

	private ByteBuilder byteBuilder;

	private boolean localConsole;

	private File outputFile;

	public Hg(File working)
	{
		this.working = working;
	}

	public void run(Collection<String> args) throws IOException
	{
		run(args.toArray(new String[args.size()]));
	}

	public Hg setConsole(HgConsole console)
	{
		this.console = console;
		return this;
	}

	public Hg setByteBuilder(ByteBuilder builder)
	{
		byteBuilder = builder;
		return this;
	}

	public String invoke(String... args) throws IOException
	{
		ByteBuilder b = new ByteBuilder();
		ByteBuilder previous = byteBuilder;
		setByteBuilder(b);
		try
		{
			run(args);
		}
		finally
		{
			setByteBuilder(previous);
		}
		// Captured bytes are decoded as windows-1250.
		return StringUtils.trim(b.getText(Charset.forName("windows-1250")));
	}

	public void run(String... args) throws IOException
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("hg.exe");
		// -y is Mercurial's non-interactive flag, so prompts take their defaults instead of
		// waiting on input that never comes.
		list.add("-y");
		list.addAll(Arrays.asList(args));
		ProcessBuilder b = new ProcessBuilder(list.toArray(new String[list.size()])).directory(working);
		Process p = b.start();
		if (console != null)
		{
			console.getConsole().attachProcess(StringUtils.join(args, " "), p);
			Concurrents.await(p);
		}
		else if (byteBuilder != null)
		{
			OutputStream out = byteBuilder.getOutputStream();
			// Stdout and stderr are copied into the same stream and interleave. Both copier
			// threads are joined before the stream is closed, so nothing writes after close.
			Thread iT = Concurrents.echoStream(out, p.getInputStream(), false);
			Thread eT = Concurrents.echoStream(out, p.getErrorStream(), false);
			Concurrents.await(p);
			Concurrents.join(iT);
			Concurrents.join(eT);
			out.close();
		}
		else if (outputFile != null)
		{
			BufferedOutputStream out = null;
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(outputFile));
				Thread iT = Concurrents.echoStream(out, p.getInputStream(), false);
				// Only stdout reaches the file; stderr goes to System.err.
				Thread eT = Concurrents.echoStream(System.err, p.getErrorStream(), false);
				Concurrents.await(p);
				Concurrents.join(iT);
				Concurrents.join(eT);
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
		else if (localConsole)
		{
			// launchModal blocks this thread until the dialog closes. The worker therefore waits
			// for the dialog to be visible before attaching the process, and enables Close when hg
			// exits.
			final HgConsole console = new HgConsole("HG running...");
			Thread t = new Thread("HG running...")
			{
				@Override
				public void run()
				{
					console.waitForVisible();
					console.getConsole().attachProcess("HG", p);
					Concurrents.await(p);
					console.finish();
				}
			};
			t.start();
			console.launchModal();
			Concurrents.join(t);
		}
		else
		{
			Concurrents.echoStreams(p, true);
		}
	}

	public Hg setLocalConsole(boolean localConsole)
	{
		this.localConsole = localConsole;
		return this;
	}

	public Hg setOutputFile(File outputFile)
	{
		this.outputFile = outputFile;
		return this;
	}
}
