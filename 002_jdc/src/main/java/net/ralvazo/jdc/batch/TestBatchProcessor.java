/*
 * Runs a set of integrity checks over the model tree and the model root directories, and logs each
 * problem as a warning whose attached action opens the file at fault. run calls the checks in a
 * fixed order because they share state: listDisabledSubmodels fills disabledSubmodels, which the
 * syntax and library-symbol checks read, and testDuplicateLibraries fills libraries, which
 * testLibrarySymbols then walks. Every check runs even after an earlier one fails. One severe
 * message is logged at the end if any check reported a problem.
 */
package net.ralvazo.jdc.batch;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.swing.JPanel;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.RalvazoFileDatabase;
import net.ralvazo.jdc.IntegrityTester;
import net.ralvazo.jdc.JdcInterface;
import net.ralvazo.jdc.JdcManager;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.port.symbol.Library;
import net.ralvazo.jdc.port.symbol.Symbol;
import net.ralvazo.jdc.port.symbol.SymbolPin;
import net.ralvazo.jdc.tree.Disablable;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoTree;

import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.profile.Profile;

public class TestBatchProcessor extends BatchProcessorBase
{
    /**
     * Builds the batch panel through the base class, labelled "Test" and "Batch Tester" and bound
     * to this processor class.
     */
    public static JPanel createPanel()
    {
        return createPanel("Test", "Batch Tester", TestBatchProcessor.class, null);
    }

    /** {@inheritDoc} */
    protected void run(Profile profile, JdcManagerFrame frame) throws IOException
    {
        tree = frame.getTree();

        // Results are combined into this flag rather than returned early, so all four checks run
        // even when an earlier one fails.
        boolean success = true;

        // Must run before the other checks: the disabled submodel names it collects are read by
        // testSyntaxCorrectnessFile and testLibrarySymbol.
        listDisabledSubmodels(tree.getModel().getRoot(), false);

        if (testSyntaxCorrectness(tree.getModel().getRoot()))
            info("No syntax errors detected");
        else
            success = false;

        // Besides reporting duplicates, this fills the libraries map, so it has to run before
        // testLibrarySymbols, which iterates that map.
        if (testDuplicateLibraries())
            info("No duplicate symbol libraries found");
        else
            success = false;

        if (testDuplicateSubmodels())
            info("No duplicate submodels found");
        else
            success = false;

        if (testLibrarySymbols())
            info("No problems with library symbols detected");
        else
            success = false;

        if (!success)
            severe("Errors were detected");
    }

    /**
     * Walks the whole tree and records every submodel file that is disabled itself or sits below a
     * disabled node.
     */
    private void listDisabledSubmodels(RalvazoNode node, boolean disabled)
    {
        // The flag is passed down by recursion, so once an ancestor is disabled the whole subtree
        // counts as disabled, even where a child is not disabled itself.
        if (node instanceof Disablable && ((Disablable)node).isDisabled())
            disabled = true;

        if (node instanceof RalvazoFile)
            if (((RalvazoFile)node).isSubmodel() && disabled)
                disabledSubmodels.add(PathUtils.getShortName(((RalvazoFile)node).getFile(), false).toLowerCase());

        for (RalvazoNode n : node.getChildren())
            listDisabledSubmodels(n, disabled);
    }

    /**
     * Returns false if any enabled file below node has syntax errors or uses a disabled submodel;
     * disabled subtrees are skipped and count as passing.
     */
    private boolean testSyntaxCorrectness(RalvazoNode node)
    {
        if (node instanceof Disablable && ((Disablable)node).isDisabled())
            return true;

        boolean success = true;

        // A file node is checked as a whole and its children are not visited; other nodes recurse,
        // and &= still evaluates every child after a failure.
        if (node instanceof RalvazoFile)
            success &= testSyntaxCorrectnessFile(((RalvazoFile)node).getFile());
        else
            for (RalvazoNode n : node.getChildren())
                success &= testSyntaxCorrectness(n);

        return success;
    }

    /**
     * Action attached to a log entry: running it opens the file in the application, so the user
     * can jump from the warning to the source.
     */
    private class Opener implements Runnable
    {
        private File file;

        Opener(File file)
        {
            this.file = file;
        }

        public void run()
        {
            JdcInterface.getInstance().openFile(file.getAbsolutePath());
        }
    }

    /**
     * Reports the parse errors the database holds for the file, then fails the file once for each
     * module whose submodel is in disabledSubmodels.
     */
    private boolean testSyntaxCorrectnessFile(File file)
    {
        RalvazoDatabase.SystemInfo info = RalvazoDatabase.getInstance().getFileSystemInfo(file);

        boolean success = true;

        if (!info.getErrors().isEmpty())
        {
            logger.warning("Syntax errors in " + file, new Opener(file));
            for (String error : info.getErrors())
                warning("  " + error);
            success = false;
        }

        for (RalvazoDatabase.Module m : info.getModules().values())
        {
            if (disabledSubmodels.contains(m.getSubmodel().toLowerCase()))
            {
                warning("Disabled submodel {0} used in {1}.", new Opener(file), m.getSubmodel(), file);
                success = false;
            }
        }

        return success;
    }

    private RalvazoTree tree;

    /**
     * Only the first file found for each library name is in the map, so a library that failed the
     * duplicate check is tested through its first copy only.
     */
    private boolean testLibrarySymbols()
    {
        boolean success = true;

        for (File f : libraries.values())
            success &= testLibrarySymbol(f);

        return success;
    }

    private boolean testLibrarySymbol(File f)
    {
        Library library = Library.load(f);

        boolean success = true;

        for (Symbol symbol : library.getSymbols().values())
            success &= testLibrarySymbol(library.getName(), f, symbol);

        return success;
    }

    /**
     * Formats args into the MessageFormat placeholders ({0}, {1}, …) and attaches the action to
     * the logged warning.
     */
    private void warning(String format, Runnable action, Object... args)
    {
        logger.warning(MessageFormat.format(format, args), action);
    }

    /**
     * Checks that the symbol's type is either a built-in one or names a submodel file whose
     * interface poles match the symbol's pins exactly.
     */
    private boolean testLibrarySymbol(String library, final File libFile, final Symbol symbol)
    {
        // A gauge is used because the anonymous merger below cannot assign a local boolean;
        // reset() records a failure and getValue() reports the final result.
        final BooleanGauge success = new BooleanGauge(true);
        String fullName = library + "/" + symbol.getName();

        if (symbol.getRalvazoType() == null)
        {
            warning("Symbol {0} has no RALVAZO type", new Opener(libFile), fullName);
            return false;
        }

        String type = symbol.getRalvazoType().toUpperCase().trim();
        // A leading "@" forces a submodel lookup even for a listed name, so "@R" is treated as a
        // submodel while "R" is built-in; any unlisted type is also treated as a submodel.
        if (type.startsWith("@") ||
            !ArrayUtils.contains(
                    type,
                    new String[]
                    {
                            "R", "L", "E", "OA", "S", "C", "G", "J", "FE", "FJ", "BS", "BI", "BD", "BO", "BT", "BX",
                            "BH", "SU", "DF", "MU", "DV", "SC", "I", "D", "ACR_MET", "THR_MET", "0"
                    }))
        {
            // Example: a type of " @valve " becomes "@VALVE" above, then "VALVE" here, and the
            // file searched for is "VALVE.mod".
            type = StringUtils.removeHead(type, "@").trim().toUpperCase();
            final String submodelName = type + ".mod";

            File file = RalvazoFileDatabase.getInstance().findRalvazoFile(submodelName, null);

            if (file == null)
            {
                if (type.equals("G"))
                    System.out.println();

                warning("Symbol {0}: cannot find submodel file {1}", new Opener(libFile), fullName, submodelName);
                return false;
            }

            // A disabled submodel only produces a warning; unlike a missing file, it does not make
            // the symbol fail.
            if (disabledSubmodels.contains(type.toLowerCase()))
            {
                warning("Symbol {0}: refers to disabled submodel {1}", new Opener(libFile), fullName, submodelName);
            }

            RalvazoDatabase.SystemInfo info = RalvazoDatabase.getInstance().getSubmodelInfo(file);

            ArrayList<String> submodelPoles = new ArrayList<String>();

            // Formal entity names are upper-cased, as the pin names are below, so the comparison
            // ignores case.
            for (RalvazoDatabase.NamedSymbol ns : info.getFormalEntities().values())
            {
                submodelPoles.add(ns.getName().toUpperCase());
            }

            ArrayList<String> symbolPoles = new ArrayList<String>();

            for (SymbolPin p : symbol.getPins())
            {
                // A vector pin is expanded into one pole per signal: pin "P" with signals "1" and
                // "2" gives "P1" and "P2".
                if (p.isVector())
                    for (String c : p.getSignalNames())
                        symbolPoles.add((p.getName() + c).toUpperCase());
                else
                    symbolPoles.add(p.getName().toUpperCase());
            }

            // Both lists are sorted so the merge can pair equal names; appendFirst then receives
            // poles only in the submodel and appendSecond poles only in the symbol, and names
            // present in both need no action.
            Collections.sort(submodelPoles);
            Collections.sort(symbolPoles);

            CollectionUtils.merge(submodelPoles, symbolPoles, new CollectionUtils.Merger<String, RuntimeException>()
            {
                /** {@inheritDoc} */
                public void appendFirst(int index, String value) throws RuntimeException
                {
                    warning(
                            "Symbol {0} vs submodel {1}: " + "pole {2} found in submodel interface," +
                                "but not in symbol inferface",
                            new Opener(libFile),
                            fullName,
                            submodelName,
                            value);
                    success.reset();
                }

                /** {@inheritDoc} */
                public void appendSecond(int index, String value) throws RuntimeException
                {
                    warning(
                            "Symbol {0} vs submodel {1}: " + "pole {2} found in symbol interface," +
                                "but not in submodel inferface",
                            new Opener(libFile),
                            fullName,
                            submodelName,
                            value);
                    success.reset();
                }

                /** {@inheritDoc} */
                public void merge(int index1, String value1, int index2, String value2) throws RuntimeException
                {}
            });
        }

        return success.getValue();
    }

    /**
     * Upper-cased library short name to the first .lbr file found with it, in discovery order.
     */
    private LinkedHashMap<String, File> libraries = new LinkedHashMap<String, File>();

    /**
     * Lower-cased names of disabled submodels, filled by listDisabledSubmodels.
     */
    private HashSet<String> disabledSubmodels = new HashSet<String>();

    /**
     * Upper-cased submodel short name to the first .mod file found with it.
     */
    private LinkedHashMap<String, File> submodels = new LinkedHashMap<String, File>();

    private boolean testDuplicateLibraries()
    {
        boolean success = true;

        for (String root : JdcManager.getModelRoots())
            success &= testDuplicateLibraries(new File(root));

        return success;
    }

    /**
     * Depth-first scan of dir: the .lbr files here are checked before any subdirectory, and the
     * first file seen for a name wins.
     */
    private boolean testDuplicateLibraries(File dir)
    {
        File[] files = dir.listFiles(new FileFilter("*.lbr"));

        boolean success = true;

        // listFiles returns null when dir is not a readable directory, which is treated as having
        // no files.
        if (files != null)
        {
            // Sorting makes the order of discovery, and so which copy counts as the original, the
            // same on every run.
            Arrays.sort(files);

            for (File f : files)
            {
                String name = PathUtils.getShortName(f, false).toUpperCase();

                // Names are compared upper-cased, so "Pumps.lbr" and "PUMPS.lbr" in different
                // folders are reported as duplicates.
                if (libraries.containsKey(name))
                {
                    warning("Duplicate library file {0} found in:", f.getName());
                    warning("  {0}", new Opener(libraries.get(name)), libraries.get(name));
                    warning("  {0}", new Opener(f), f);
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

    private boolean testDuplicateSubmodels()
    {
        boolean success = true;

        for (String root : JdcManager.getModelRoots())
            success &= testDuplicateSubmodels(new File(root));

        return success;
    }

    /**
     * Same traversal as testDuplicateLibraries but for .mod files; each duplicate is reported in
     * one message listing the first file and the new one.
     */
    private boolean testDuplicateSubmodels(File dir)
    {
        File[] files = dir.listFiles(new FileFilter("*.mod"));

        boolean success = true;

        if (files != null)
        {
            Arrays.sort(files);

            for (File f : files)
            {
                String name = PathUtils.getShortName(f, false).toUpperCase();

                if (submodels.containsKey(name))
                {
                    warning(
                            "Duplicate submodel {0} found in:\r\n (1) {1}\r\n (2) {2}",
                            f.getName(),
                            submodels.get(name),
                            f);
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

    /**
     * Standalone entry point; it runs an IntegrityTester rather than this processor.
     */
    public static void main(String[] args)
    {
        new IntegrityTester(null).run();
    }
}
