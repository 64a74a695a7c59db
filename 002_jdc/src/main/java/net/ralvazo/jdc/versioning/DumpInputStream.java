/*
 * Prints the first command-line argument to standard output; it needs at least one argument.
 */
package net.ralvazo.jdc.versioning;

public class DumpInputStream
{
	public static void main(String[] args)
	{
		dumpArg(args[0]);
	}

	private static void dumpArg(String string)
	{
		System.out.println(string);
	}
}
