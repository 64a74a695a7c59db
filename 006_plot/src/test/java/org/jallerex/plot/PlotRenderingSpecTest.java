/*
 * Checks that a plot box's rendering settings and imports survive being written as XML and read
 * back, and that short hex colors are expanded. The reload tests load Plots from the loader's
 * output in a temporary folder; reload writes the spec with XmlWriter, parses it into a fresh
 * PlotsRenderingSpec, then calls fix with the same Plots.
 */
package org.jallerex.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;

public class PlotRenderingSpecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The settings of a plot box are saved with the document and bound to the reloaded plots again. */
	@Test
	public void settingsSurviveSaveAndReload() throws Exception {
		Plots plots = new PlotLoader().load(PlotLoaderTest.writeOutput(tmp.getRoot()));
		PlotsRenderingSpec saved = new PlotsRenderingSpec(plots);
		PlotRenderingSpec spec = saved.getCurrentSpec();
		spec.setDependent(2, true);
		spec.setLogX(true);
		spec.setMarkOccurrence(3);
		spec.putCustomRange(2, new DoubleRange(-2, 4));
		spec.getCustomPoints().put(1, new ArrayList<>(Arrays.asList(new Point(.25, 1))));
		// Three comma-separated components give one color, which is read back as Color.RED.
		spec.setColors("255,0,0");
		PlotsRenderingSpec loaded = reload(saved, plots);

		spec = loaded.getCurrentSpec();
		// assertSame requires fix to bind the reloaded spec to the very Plots instance passed in,
		// not to an equal copy.
		assertSame(plots.get(0), loaded.getPlot());
		// Dependent 1 and the grid are never set in this test, so these checks also rely on what
		// the reloaded spec already has for these plots.
		assertEquals(Arrays.asList(1, 2), spec.getDependents());
		assertTrue(spec.isLogX() && spec.isGrid());
		assertEquals(3, spec.getMarkOccurrence());
		assertEquals(new DoubleRange(-2, 4), spec.getCustomRange(2));
		assertEquals(new Point(.25, 1), spec.getCustomPoints().get(1).get(0));
		assertEquals(Arrays.asList(Color.RED), spec.getColors());
	}

	/** An import of another table keeps its one independent entry however often it is saved and reloaded. */
	@Test
	public void importKeepsOneIndependentThroughReloads() throws Exception {
		Plots plots = new PlotLoader().load(PlotLoaderTest.writeOutput(tmp.getRoot()));
		PlotsRenderingSpec spec = new PlotsRenderingSpec(plots);
		spec.getCurrentSpec().addPlotImport(new PlotImport(null, 0, 0));

		// Two reloads in a row check that saving and loading adds no independents; the list stays
		// at two zeros.
		spec = reload(reload(spec, plots), plots);
		assertEquals(Arrays.asList(0, 0), spec.getCurrentSpec().getIndependents());
	}

	private static PlotsRenderingSpec reload(PlotsRenderingSpec saved, Plots plots) throws Exception {
		StringWriter out = new StringWriter();
		XmlWriter writer = new XmlWriter(new PrintWriter(out));
		saved.writeXml(writer);
		// Closing flushes the PrintWriter, so out holds the whole document before it is parsed.
		writer.close();

		final PlotsRenderingSpec loaded = new PlotsRenderingSpec();
		// Every top-level child element is handed to the new spec's own handler.
		RecursiveDescentSaxHandler.parse(new StringReader(out.toString()), new ElementHandlerAdapter() {
			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				return loaded.xmlHandler();
			}
		});
		// The parsed spec is bound to plots only in this step, after parsing is complete.
		loaded.fix(plots);
		return loaded;
	}

	/** A plot color given in the short hex form, as in "#f00", keeps its full value. */
	@Test
	public void shortHexColorsAreExpanded() {
		PlotRenderingSpec spec = new PlotRenderingSpec(null);
		// Entries are split on the semicolon, with or without a leading '#', and each short digit
		// is doubled: f00 becomes ff0000 (red), and 0f8 becomes 00ff88, which is 0, 255, 136.
		spec.setColors("#f00; 0f8");
		assertEquals(Arrays.asList(Color.RED, new Color(0, 255, 136)), spec.getColors());
	}
}
