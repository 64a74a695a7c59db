/*
 * Checks the 3D animation panel over the small simulation output from
 * AnimationToolTest.writeOutput. The panel lists the output's variables, and a rule and the
 * viewpoint saved into the anim3d zip come back when the input is opened again. An output written
 * after opening is picked up on reload. Rules turn output values into translations and rotations
 * of scene nodes. Panels are built on the event thread through open; each test has its own
 * temporary folder, while the options file is shared by the class.
 */
package net.ralvazo.jdc.g3d;

import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import net.ralvazo.jdc.animTool.AnimationToolTest;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotLoader;
import org.jallerex.utils.lang.OptionsCache;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 3D animation over the simulation output of AnimationToolTest, on the X3D browser stand-in.
 */
public class Anim3DPanelTest {
	/**
	 * The folder for the options file, shared by all tests of the class.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void options() {
		// Points the options cache at a fresh file in the class folder before any panel is built.
		new OptionsCache(new File(home.getRoot(), ".options.xml").getPath(), false);
	}

	/**
	 * Built on the event thread; a checked failure is rethrown unchecked and reaches the caller
	 * through invokeAndWait.
	 */
	private static Anim3DPanel open(File input) throws Exception {
		Anim3DPanel[] panel = new Anim3DPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				panel[0] = new Anim3DPanel(input);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return panel[0];
	}

	@Test(timeout = 60000)
	public void rulesAndViewpointAreKeptInTheAnim3dFile() throws Exception {
		File input = new File(tmp.getRoot(), "model.prb");
		AnimationToolTest.writeOutput(input);
		Anim3DPanel panel = open(input);
		Anim3DMenuBar bar = new Anim3DMenuBar(panel);
		RulesTable table = find(panel, RulesTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// the new scene, and the output's variables
			assertTrue(panel.getEditor().getModel().getText().contains("<Viewpoint position=\"0 0 10\""));
			// Two entries, one for each of the output's columns, time and x.
			assertEquals(2, find(panel, JList.class).get(0).getModel().getSize());
			// Clicking Add starts editing a cell of the new row, so that edit is stopped before
			// the row's cells are set.
			for (AbstractButton b : find(panel, AbstractButton.class))
				if ("Add".equals(b.getText()))
					b.doClick();
			table.getCellEditor().stopCellEditing();
			table.setValueAt("body", 0, 0);
			table.setValueAt(Rule.Type.position, 0, 1);
			table.setValueAt("x", 0, 2);
			// Mask "* 0 0" places the expression's value in the first component and 0 in the
			// others.
			table.setValueAt("* 0 0", 0, 3);
			try {
				panel.save(panel.getAnim3dFile());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// Clicks OK in the next new dialog, while the menu action below blocks in it.
		AnimationToolTest.answerOk();
		// Runs the first item of the first menu, which rewrites the scene's viewpoint and saves
		// the zip.
		SwingUtilities.invokeAndWait(() -> bar.getMenu(0).getItem(0).doClick());
		// The new viewpoint is written with two decimals per number.
		assertTrue(panel.getEditor().getModel().getText().contains(
				"<Viewpoint position=\"0.00 0.00 1.00\" orientation=\"0.00 1.00 0.00 0.00\" />"));
		try (ZipFile zip = new ZipFile(panel.getAnim3dFile())) {
			// The anim3d zip keeps the view in viewpoint.xml, here with an azimuth of 90.
			assertTrue(new String(zip.getInputStream(zip.getEntry("viewpoint.xml")).readAllBytes()).contains("<azimuth value=\"90.00\" />"));
		}

		// A second panel opened on the same input reads the saved rule back from the anim3d file.
		Rule rule = (Rule) find(open(input), RulesTable.class).get(0).getValueAt(0, 0);
		assertEquals("body x * 0 0 position", rule.getX3dNode() + " " + rule.getExpression() + " " + rule.getMask() + " " + rule.getType());
	}

	@Test(timeout = 60000)
	public void outputSolvedAfterOpeningIsShown() throws Exception {
		File input = new File(tmp.getRoot(), "model.prb");
		// Opened before the .o file exists, so the variables only appear once
		// maybeReloadOutputFile reads the output written afterwards.
		Anim3DPanel panel = open(input);
		AnimationToolTest.writeOutput(input);
		SwingUtilities.invokeAndWait(panel::maybeReloadOutputFile);
		assertEquals(2, find(panel, JList.class).get(0).getModel().getSize());
	}

	@Test
	public void rulesSetNodeFieldsFromTheOutput() throws Exception {
		File input = new File(tmp.getRoot(), "model.prb");
		AnimationToolTest.writeOutput(input);
		// model.o is the file that writeOutput put beside model.prb.
		Plot plot = new PlotLoader().load(new File(tmp.getRoot(), "model.o")).get(0);
		HashMap<String, float[]> fields = new HashMap<String, float[]>();
		IX3DScene scene = new IX3DScene() {
			public void setRotationValues(String name, float[] values) {
				fields.put(name + ".rotation", values);
			}

			public void setTranslationValues(String name, float[] values) {
				fields.put(name + ".translation", values);
			}
		};
		// At 0.5 s x lies halfway between -1 at 0 s and 3 at 1 s, so it is 1, giving the
		// translation (1, 0, 0).
		new Rule("x", "body", Rule.Type.position, "* 0 0").updateNode("body", scene, plot, 0.5);
		assertArrayEquals(new float[] { 1, 0, 0 }, fields.get("body.translation"), 1e-6f);
		// At 1 s x is 3, so the angle is atan2(3, 1) * 2 + 1 = 2 atan 3 + 1, placed last by mask
		// "0 0 1 *".
		new Rule("atan2(x, 1) * 2 + time", "arm", Rule.Type.orientation, "0 0 1 *").updateNode("arm", scene, plot, 1);
		assertArrayEquals(new float[] { 0, 0, 1, (float) (2 * Math.atan(3) + 1) }, fields.get("arm.rotation"), 1e-4f);
		// a variable the output lacks counts as 0; colour rules set nothing
		new Rule("v", "body", Rule.Type.position, "0 * 0").updateNode("body", scene, plot, 1);
		// A tolerance of 0 requires exact zeros.
		assertArrayEquals(new float[] { 0, 0, 0 }, fields.get("body.translation"), 0);
		new Rule("x", "lamp", Rule.Type.color, "*").updateNode("lamp", scene, plot, 1);
		assertNull(fields.get("lamp.translation"));
	}
}
