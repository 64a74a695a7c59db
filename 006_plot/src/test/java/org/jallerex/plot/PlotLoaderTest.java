/*
 * Tests PlotLoader on solver output written by hand. writeOutput's file must give one plot of
 * three vectors, with a wrapped row joined into one and the MAX line left out, and
 * PlotBox.getVectorValue must interpolate between its rows. Other tests check that a table ended
 * by the next "# " title is kept, and that a file cut off after a table's variable names keeps the
 * tables before it.
 */
package org.jallerex.plot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A solver output file: a "# " title, one skipped line, the "..." variable lines, one line
	 * before the rows, rows (one wrapped onto the next line), and a MAX line that ends the table.
	 * The second table has a single row and is dropped.
	 */
	static File writeOutput(File dir) throws IOException {
		// Static so that PlotRendererTest can load the same file; Files.write replaces an existing
		// file rather than appending to it.
		File file = new File(dir, "rlc.o");
		Files.write(file.toPath(), ("# Transient analysis\n"
				+ "RLC circuit\n"
				+ "  1 ... t [s] time\n"
				+ "  2 ... i [A] current\n"
				+ "  3 ... u [V] voltage\n"
				+ "      t        i        u\n"
				+ "  0.0      0.5     -1.25\n"
				+ "  0.5\n"
				+ "           2.0      1.5\n"
				+ "  1.0      2.5      3.0\n"
				+ "MAX        2.5      3.0\n"
				+ "# Operating point\n"
				+ "\n"
				+ "  1 ... x\n"
				+ "\n"
				+ "  1.0\n"
				+ "#\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void loadsTablesOfSolverOutput() throws IOException {
		Plots plots = new PlotLoader().load(writeOutput(tmp.getRoot()));

		assertEquals(1, plots.size());
		Plot plot = plots.get(0);
		assertEquals("Transient analysis", plot.getTitle());
		assertEquals(3, plot.getVectors().size());
		// The name is the text after "..." on the variable line, unit and description included.
		assertEquals("i [A] current", plot.getVector(1).getName());
		// The lookup by name matches "I" to the vector named "i [A] current", so neither the case
		// nor the text after the first word stops a match.
		assertEquals(plot.getVector(1), plot.getVector("I"));
		// The wrapped row "0.5" / "2.0 1.5" counts as one row, so t has three points, not four.
		assertArrayEquals(new double[] { 0, .5, 1 }, plot.getVector(0).getPoints(), 0);
		assertArrayEquals(new double[] { .5, 2, 2.5 }, plot.getVector(1).getPoints(), 0);
		// The range runs from -1.25 to 3.0; the MAX line is not read as a row.
		assertEquals(-1.25, plot.getVector(2).getRange().getFrom(), 0);
		assertEquals(3, plot.getVector(2).getRange().getTo(), 0);

		// A missing file gives null.
		assertNull(new PlotLoader().load(new File(tmp.getRoot(), "missing.o")));
	}

	@Test
	public void valuesBetweenRowsAreInterpolatedAndTimeWraps() throws IOException {
		Plot plot = new PlotLoader().load(writeOutput(tmp.getRoot())).get(0);
		IVector t = plot.getVector(0), i = plot.getVector(1);

		// At t 0.25, i lies halfway from 0.5 to 2, giving 1.25; at 0.75 it lies halfway from 2 to
		// 2.5, giving 2.25. At 1.25 time wraps past the last t of 1.0 back to 0.25, so the result
		// is again 1.25.
		assertEquals(1.25, PlotBox.getVectorValue(t, i, .25), 1e-12);
		assertEquals(2, PlotBox.getVectorValue(t, i, .5), 1e-12);
		assertEquals(2.25, PlotBox.getVectorValue(t, i, .75), 1e-12);
		assertEquals(1.25, PlotBox.getVectorValue(t, i, 1.25), 1e-12);
	}

	@Test
	public void tableEndingAtTheNextTitleKeepsTheNextPlot() throws IOException {
		// Neither table has a MAX line; "# Second" is what ends the first table.
		File file = new File(tmp.getRoot(), "two.o");
		Files.write(file.toPath(), ("# First\n\n  1 ... t\n\n  0.0\n  1.0\n"
				+ "# Second\n\n  1 ... x\n\n  2.0\n  3.0\n").getBytes(StandardCharsets.UTF_8));
		Plots plots = new PlotLoader().load(file);

		assertEquals(2, plots.size());
		assertEquals("Second", plots.get(1).getTitle());
		assertArrayEquals(new double[] { 2, 3 }, plots.get(1).getVector(0).getPoints(), 0);
	}

	@Test
	public void fileCutAfterTheNamesOfATableKeepsTheTablesBefore() throws IOException {
		File file = writeOutput(tmp.getRoot());
		// The appended table stops after its variable names, with no rows.
		Files.write(file.toPath(), "# Cut off\n\n  1 ... t\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		assertEquals("Transient analysis", new PlotLoader().load(file).get(0).getTitle());
	}
}
