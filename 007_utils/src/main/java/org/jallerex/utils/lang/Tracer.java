/*
 * Prints tagged trace and error lines through the most recently constructed Tracer, which every
 * static call uses; until one exists, calls do nothing. Trace lines are filtered by key prefixes,
 * but error lines skip that filter. Each line is written as "[context] message" and flushed at
 * once.
 */
package org.jallerex.utils.lang;

import java.io.PrintWriter;

public class Tracer
{	
	private static Tracer instance;
	private PrintWriter out;
	private PrintWriter error;
	private String[] keys;

	public Tracer(PrintWriter out, PrintWriter error)
	{
		instance = this;
		this.out = out;
		this.error = error;
	}

	public Tracer(PrintWriter out, PrintWriter error, String[] keys)
	{
		instance = this;
		this.out = out;
		this.error = error;
		this.keys = keys;
	}
	
	public static boolean keyEnabled(String key)
	{
		return instance != null ? keyEnabled(key, instance.keys) : false;
	}

	/**
	 * A null key list enables everything. Otherwise the key must start with one of the listed
	 * prefixes, so {"net"} enables "net.http", and an empty array enables nothing.
	 */
	public static boolean keyEnabled(String key, String[] keys)
	{
		if (keys == null)
			return true;
		
		for (int i = 0; i < keys.length; i++)
		{
			if (key.startsWith(keys[i]))
				return true;
		}
		
		return false;
	}

	private synchronized void println(PrintWriter writer, String context, String s, String[] keys)
	{
		if (writer != null && keyEnabled(context, keys))
		{
			writer.println("[" + context + "] " + s);
			writer.flush();
		}
	}

	public static synchronized void println(String context, String s)
	{
		if (instance != null)
			instance.println(instance.out, context, s, instance.keys);
	}
	
	public static synchronized void error(String context, String s)
	{
		if (instance != null)
			instance.println(instance.error, context, s, null);
	}

	public static synchronized void error(String context, Exception e)
	{
		if (instance != null)
			instance.println(instance.error, context, e.toString(), null);
	}

	protected void finalize()
	{
		out.close();
		error.close();
	}
}
