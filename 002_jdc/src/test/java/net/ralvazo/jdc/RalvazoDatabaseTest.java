package net.ralvazo.jdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.jallerex.utils.lang.StringNC;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RalvazoDatabase over model files, as the jdc library (the stand-in) reads them.
 */
public class RalvazoDatabaseTest {
	@BeforeClass
	public static void settings() throws Exception {
		TestModels.get();
	}

	@Test
	public void problemAndItsSubmodelAreRead() {
		File pump = new File(TestModels.getProblemRoot(), "pump.prb");
		RalvazoDatabase.SystemInfo info = RalvazoDatabase.getInstance().getFileSystemInfo(pump);

		assertEquals("Pump", info.getTitle());
		assertEquals("A pump driven by a motor.", info.getSystemDescription().trim());
		RalvazoDatabase.Secondary u = info.getSystemParameters().get(new StringNC("u"));
		assertEquals("24", u.getValue());
		assertEquals("supply voltage", u.getComment());
		RalvazoDatabase.Module m1 = info.getModules().get(new StringNC("M1"));
		assertEquals("motor", m1.getSubmodel());
		// module values are keyed by the submodel's formal parameters, found in the model root
		assertEquals("3", m1.getParameters().get(new StringNC("K")));
		assertEquals("0.5", m1.getParameters().get(new StringNC("J")));
		// the element "R 1-0, U" lacks its ';' before the analysis part
		assertEquals(1, info.getErrors().size());

		RalvazoDatabase.SystemInfo motor = RalvazoDatabase.getInstance().getSubmodelInfo(
				new File(TestModels.getModelRoot(), "motor.mod"));
		assertEquals(Arrays.asList(new StringNC("A"), new StringNC("B")), new ArrayList<>(motor.getFormalEntities().keySet()));
		assertEquals("frame", motor.getFormalEntities().get(new StringNC("B")).getComment());
		assertEquals("2", motor.getFormalParameter("k").getValue());
		assertTrue(motor.getErrors().isEmpty());
	}
}
