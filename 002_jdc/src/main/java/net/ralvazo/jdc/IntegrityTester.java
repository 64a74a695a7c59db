/*
 * Checks the model tree for consistency and prints the results: syntax errors in .prb and .mod
 * files, .lbr and .mod files whose base names repeat across the model roots, and library symbols
 * whose pins disagree with their submodel's interface. run calls the four checks in a fixed order
 * and prints a success line for each one that passes, while problems go to standard error. The
 * libraries map filled by the duplicate-library scan is the list that the symbol check later
 * loads, so that scan must run first. Results are combined with &=, so every file is still visited
 * after a failure.
 */
package net.ralvazo.jdc;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import net.ralvazo.jdc.port.symbol.Library;
import net.ralvazo.jdc.port.symbol.Symbol;
import net.ralvazo.jdc.port.symbol.SymbolPin;

import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;

public class IntegrityTester
{
	/**
	 * The frame argument is not kept, which is why main can pass null.
	 */
	public IntegrityTester(JdcManagerFrame frame)
	{
	}

	public void run()
	{
		if (testSyntaxCorrectness())
			message("No syntax errors detected");
		// This must precede testLibrarySymbols, which only iterates the libraries this scan
		// recorded.
		if (testDuplicateLibraries())
			message("No duplicate symbol libraries found");
		if (testDuplicateSubmodels())
			message("No duplicate submodels found");
		if (testLibrarySymbols())
			message("No problems with library symbols detected");
	}

	/*========
	 * syntax correctness
	 *========*/
	private boolean testSyntaxCorrectness()
	{
		boolean success = true;
		// The non-short-circuit &= keeps checking the model roots after the problem root fails.
		success &= testSyntaxCorrectness(new File(JdcManager.getProblemRoot()));
 		for (String root : JdcManager.getModelRoots())
			success &= testSyntaxCorrectness(new File(root));
 		return success;
	}

	private boolean testSyntaxCorrectness(File file)
	{
		boolean success = true;
		if (file.isDirectory())
		{
			// Subdirectories other than .hg are walked first, then the .prb and .mod files of this
			// directory.
			for (File d : file.listFiles(new DirectoryFilter().addExclude(".hg")))
				success &= testSyntaxCorrectness(d);
			for (File f : file.listFiles(new FileFilter().addInclude("*.prb").addInclude(
					"*.mod")))
				success &= testSyntaxCorrectness(f);
		}
		else if (file.isFile())
			success = testSyntaxCorrectnessFile(file);
		// A path that is neither a directory nor a file counts as passing.
		return success;
	}

	private boolean testSyntaxCorrectnessFile(File file)
	{
		RalvazoDatabase.SystemInfo info =
			RalvazoDatabase.getInstance().getFileSystemInfo(file);
		// Any error reported by the database fails the file, and each error is printed indented
		// under the file name.
		if (!info.getErrors().isEmpty())
		{
			System.err.println("Syntax errors in " + file);
			for (String error : info.getErrors())
				System.err.println("  " + error);
			return false;
		}
		return true;
	}

	/*
	 * test library symbols
	 */
	private boolean testLibrarySymbols()
	{
		boolean success = true;
		for (File f : libraries.values())
			success &= testLibrarySymbol(f);
		return success;
	}

	/**
	 * Test a single library
	 * @param f the library file
	 * @return true if no problems were found
	 */
	private boolean testLibrarySymbol(File f)
	{
		Library library = Library.load(f);
		boolean success = true;

		for (Symbol symbol : library.getSymbols().values())
			success &= testLibrarySymbol(library.getName(), symbol);

		return success;
	}

	private boolean testLibrarySymbol(final String library, final Symbol symbol)
	{
		// The merger callbacks cannot assign a local, so mismatches are recorded through this
		// final gauge, which starts true and is reset on each mismatch.
		final BooleanGauge success = new BooleanGauge(true);
		final String fullName = library + "/" + symbol.getName();
		if (symbol.getRalvazoType() == null)
		{
			warning("Symbol {0} has no RALVAZO type", fullName);
			return false;
		}
		// Normalising lets " r " match the built-in "R" and return true, while "@R" skips the
		// built-in list and then looks for a submodel named "R.mod".
		String type = symbol.getRalvazoType().toUpperCase().trim();

		/* built-in RALVAZO element types need no submodel */
		if (!type.startsWith("@") && ArrayUtils.contains(type, new String[] {
			"R", "L", "E", "OA", "S", "C", "G", "J", "FE", "FJ", "BS", "BI",
			"BD", "BO", "BT", "BX", "BH", "SU", "DF", "MU", "DV", "SC", "I",
			"D", "ACR_MET", "THR_MET", "0"}))
		{
			return true;
		}

		/* symbol is a custom symbol, let's find that */
		type = StringUtils.removeHead(type, "@").trim().toUpperCase();

		final String submodelName = type + ".mod";
		File file = RalvazoFileDatabase.getInstance().findRalvazoFile(submodelName,
			null);
		// Without a matching submodel file the symbol fails with a warning.
		if (file == null)
		{
			if (type.equals("G"))
				System.out.println();
			warning("Symbol {0}: cannot find submodel file {1}", fullName,
				submodelName);
			return false;
		}

		RalvazoDatabase.SystemInfo info = RalvazoDatabase.getInstance().getSubmodelInfo(
			file);

		/* test that the model and symbol interfaces match */
		ArrayList<String> submodelPoles = new ArrayList<String>();
		for (RalvazoDatabase.NamedSymbol ns : info.getFormalEntities().values())
			submodelPoles.add(ns.getName().toUpperCase());
		ArrayList<String> symbolPoles = new ArrayList<String>();
		// A vector pin adds one pole per signal name, for example pin "D" with signals "0" and "1"
		// gives "D0" and "D1", and all names are uppercased to match the submodel poles.
		for (SymbolPin p : symbol.getPins())
		{
			if (p.isVector())
			{
				for (String c : p.getSignalNames())
					symbolPoles.add((p.getName() + c).toUpperCase());
			}
			else
				symbolPoles.add(p.getName().toUpperCase());
		}
		// Both lists are sorted before the merge, whose callbacks report submodel-only poles
		// through appendFirst and symbol-only poles through appendSecond, while names present in
		// both reach merge and are accepted silently.
		Collections.sort(submodelPoles);
		Collections.sort(symbolPoles);
		CollectionUtils.merge(submodelPoles, symbolPoles,
			new CollectionUtils.Merger<String, RuntimeException>()
		{
			public void appendFirst(int index, String value) throws RuntimeException
			{
				warning("Symbol {0} vs submodel {1}: pole {2} " +
					"found in submodel interface, but not in symbol inferface",
					fullName, submodelName, value);
				success.reset();
			}
	
			public void appendSecond(int index, String value) throws RuntimeException
			{
				warning("Symbol {0} vs submodel {1}: pole {2} " +
					"found in symbol interface, but not in submodel inferface",
					fullName, submodelName, value);
				success.reset();
			}
	
			public void merge(int index1, String value1, int index2, String value2)
				throws RuntimeException
			{
			}
		});

		return success.getValue();
	}



	/*========
	 * duplicate component libraries
	 *========*/
	private LinkedHashMap<String, File> libraries = new LinkedHashMap<String, File>();

	private boolean testDuplicateLibraries()
	{
		boolean success = true;
 		for (String root : JdcManager.getModelRoots())
			success &= testDuplicateLibraries(new File(root));
 		return success;
	}

	private boolean testDuplicateLibraries(File dir)
	{
		// This directory's files are checked before its sorted subdirectories, so the first entry
		// kept for a name follows root order, then sorted path order.
		File[] files = dir.listFiles(new FileFilter("*.lbr"));
		boolean success = true;
		if (files != null)
		{
			Arrays.sort(files);
			for (File f : files)
			{
				// The key is the base name without extension, uppercased, so "Amp.lbr" and
				// "AMP.lbr" in different folders count as duplicates, and only the first one stays
				// in the map.
				String name = PathUtils.getShortName(f, false).toUpperCase();
				if (libraries.containsKey(name))
				{
					warning("Duplicate library file {0} found in:\r\n (1) {1}\r\n (2) {2}",
						f.getName(), libraries.get(name), f);
					success = false;
				}
				else
					libraries.put(name, f);
			}
		}

		File[] subDirs = dir.listFiles(new DirectoryFilter());
		if (subDirs != null)
		{
			Arrays.sort(subDirs);
			for (File d : subDirs)
				success &= testDuplicateLibraries(d);
		}
		return success;
	}

	/*========
	 * duplicate submodels
	 *========*/
	private LinkedHashMap<String, File> submodels = new LinkedHashMap<String, File>();

	private boolean testDuplicateSubmodels()
	{
		boolean success = true;
 		for (String root : JdcManager.getModelRoots())
			success &= testDuplicateSubmodels(new File(root));
 		return success;
	}

	private boolean testDuplicateSubmodels(File dir)
	{
		File[] files = dir.listFiles(new FileFilter("*.mod"));
		boolean success = true;
		if (files != null)
		{
			Arrays.sort(files);
			for (File f : files)
			{
				// Submodels use the same case-insensitive base-name key and traversal as
				// libraries, with their own map.
				String name = PathUtils.getShortName(f, false).toUpperCase();
				if (submodels.containsKey(name))
				{
					warning("Duplicate submodel {0} found in:\r\n (1) {1}\r\n (2) {2}",
						f.getName(), submodels.get(name), f);
					success = false;
				}
				else
					submodels.put(name, f);
			}
		}

		File[] subDirs = dir.listFiles(new DirectoryFilter());
		if (subDirs != null)
		{
			Arrays.sort(subDirs);
			for (File d : subDirs)
				success &= testDuplicateSubmodels(d);
		}
		return success;
	}

	/*=============
	 * helper functions
	 *=============*/
	private void message(String format, Object... args)
	{
		// Arguments fill MessageFormat placeholders such as {0}, and messages go to standard
		// output while warnings go to standard error.
		System.out.println(MessageFormat.format(format, args));
	}

	private void warning(String format, Object... args)
	{
		System.err.println(MessageFormat.format(format, args));
	}

	public static void main(String args[])
	{
		// A null frame is accepted because the constructor ignores it.
		new IntegrityTester(null).run();
	}
}
