/*
 * Solves a small transient model through JdcInterface with the solver chosen by the Solver
 * settings key. useSolver writes a copy of the registry file with that key added and links the
 * named executable into the application folder, and restoreSettings resets the property after each
 * test. The remote case starts a RalvazoServer service on a free port, and the settings give its
 * address.
 */
package net.ralvazo.jdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotBox;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.utils.lang.UserException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ralvazo.RalvazoServer;

/**
 * Solving with the solver program that the settings name: the stand-ins of stubs/dynshell,
 * linked into TestModels' application folder.
 */
public class JdcInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TestModels' settings with the solver settings added, until restoreSettings; and the solver
	 * program in the application folder.
	 */
	public static void useSolver(TemporaryFolder tmp, String solver, String settings) throws IOException {
		File registry = new File(TestModels.get(), "registry.reg");
		File file = tmp.newFile();
		TestModels.write(file, new String(Files.readAllBytes(registry.toPath()))
				+ "[HKEY_CURRENT_USER\\Software\\DYN\\dynshell\\Settings\\Solver]\n" + settings);
		System.setProperty("windowsUtils.registry", file.getPath());
		// The link is made only if none exists. It stays between tests and runs, pointing at the
		// first target given.
		File link = new File(TestModels.getAppDir(), solver + ".exe");
		if (!link.exists())
			Files.createSymbolicLink(link.toPath(), stubSolver(solver).toPath());
	}

	public static File stubSolver(String solver) {
		// The path is resolved against the working directory.
		return new File("../stubs/dynshell/" + solver + ".exe").getAbsoluteFile();
	}

	@After
	public void restoreSettings() throws IOException {
		System.setProperty("windowsUtils.registry", new File(TestModels.get(), "registry.reg").getPath());
	}

	private File model() throws IOException {
		File model = new File(tmp.getRoot(), "swing.prb");
		TestModels.write(model, "*: Swing\r\n*SYSTEM;\r\nA = 3; :: amplitude\r\nX = A * sin(time);\r\n*TR;\r\n");
		return model;
	}

	/**
	 * solveFile does not wait for the solver: the output is read once it is whole.
	 */
	private Plot solved(File model) throws Exception {
		// solveFile returns before the solver ends, so the output is loaded every 100 ms.
		JdcInterface.getInstance().solveFile(model);
		File output = new File(tmp.getRoot(), "swing.o");
		while (true) {
			Thread.sleep(100);
			// The loader may return null or a partial file while the solver is still writing. A
			// result counts only as one plot whose first vector has 101 points.
			Plots plots = new PlotLoader().load(output);
			if (plots != null && plots.size() == 1 && plots.get(0).getVector(0).getPoints().length == 101)
				return plots.get(0);
		}
	}

	@Test(timeout = 60000)
	public void modelIsSolvedByTheSolverThatTheSettingsName() throws Exception {
		useSolver(tmp, "SolverFree", "Type=2\n");
		Plot plot = solved(model());

		assertEquals("TR", plot.getTitle());
		// X at time .5 must equal 3·sin(.5) to within 1e-5.
		assertEquals(3 * Math.sin(.5), PlotBox.getVectorValue(plot.getVector(0), plot.getVector("X"), .5), 1e-5);
	}

	@Test(timeout = 60000)
	public void remoteSolverSolvesOnTheService() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RalvazoServer server = new RalvazoServer(tmp.newFolder("server"), stubSolver("SolverFree").getPath());
		server.startService(port);
		try {
			useSolver(tmp, "SolverRemote", "Type=0\nAddress=localhost:" + port + "\n");
			Plot plot = solved(model());

			// A is the constant 3, so its value is checked exactly.
			assertEquals(3, PlotBox.getVectorValue(plot.getVector(0), plot.getVector("A"), .5), 0);
		} finally {
			server.stop();
		}
	}

	@Test
	public void solverThatTheSettingsLackIsRefused() throws Exception {
		// Type 3 names a solver with no executable in the application folder, so solveFile throws
		// FileNotFoundException.
		useSolver(tmp, "SolverFree", "Type=3\n");
		try {
			JdcInterface.getInstance().solveFile(model());
			fail("SolverStudent is not installed");
		} catch (FileNotFoundException e) {
		}
		// Type 5 is no solver type, which gives a UserException instead.
		useSolver(tmp, "SolverFree", "Type=5\n");
		try {
			JdcInterface.getInstance().solveFile(model());
			fail("no solver type 5");
		} catch (UserException e) {
		}
	}
}
